package example;

import java.applet.Applet;
import java.awt.Graphics;

import org.apache.commons.text.WordUtils;

/**
 * Runs as a Web Start application (main) or as an applet (paint).
 */
public class Hello extends Applet {

    static String greeting(String word) {
        return WordUtils.capitalize(word) + ", WebLaunch!";
    }

    public void paint(Graphics g) {
        String word = getParameter("greeting");
        g.drawString(greeting(word == null ? "hello" : word), 20, 20);
    }

    public static void main(String[] args) {
        System.out.println(greeting(args.length > 1 ? args[1] : "hello"));
    }
}
