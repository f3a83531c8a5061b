package csl.infolab.analyze;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/**
 * A card border: a rounded box filled with the component's background, outlined in grey, with a
 * translucent shadow offset to the right and bottom.
 */
public class ShadowBorder implements Border {
    /** the shadow extends this many pixels to the right and the bottom */
    int shadowSize = 4;
    Color strokeColor = new Color(200, 200, 200);
    Color shadowColor = new Color(0, 0, 0, 24);

    public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
        // Draws on a copy so the antialiasing hint, paint and stroke do not leak into the caller's
        // Graphics. The copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Leaves shadowSize pixels for the shadow plus one so the 1-pixel outline fits. For
        // example, a width of 100 gives a box 95 wide.
        int w = width - shadowSize - 1;
        int h = height - shadowSize - 1;
        // Overlapping translucent layers make the shadow darker near the card and fade outwards.
        g2d.setPaint(shadowColor);
        for (int i = 1; i <= shadowSize; ++i) {
            g2d.fill(new RoundRectangle2D.Float(x + i, y + i, w, h, 10, 10));
        }
        RoundRectangle2D rect = new RoundRectangle2D.Float(x, y, w, h, 10, 10);
        g2d.setPaint(component.getBackground());
        g2d.fill(rect);
        g2d.setStroke(new BasicStroke(1));
        g2d.setPaint(strokeColor);
        g2d.draw(rect);
        g2d.dispose();
    }

    /**
     * The right and bottom insets hold the shadow.
     */
    public Insets getBorderInsets(Component c) {
        return new Insets(2, 2, 2 + shadowSize, 2 + shadowSize);
    }

    /**
     * The rounded corners and the shadow's edges leave pixels unpainted.
     */
    public boolean isBorderOpaque() {
        return false;
    }
}
