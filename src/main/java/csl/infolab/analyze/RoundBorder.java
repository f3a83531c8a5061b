/*
 * Paints a 1 px rounded outline, optionally filled behind it, with fixed padding of 3 px top and
 * bottom and 6 px at the sides. Its colors are mutable so callers can recolor it in place and have
 * the next paint pick up the change.
 */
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

public class RoundBorder implements Border {
    Color strokeColor;
    Color backgroundColor;

    public RoundBorder(Color strokeColor) {
        this(strokeColor, null);
    }
    public RoundBorder(Color strokeColor, Color backgroundColor) {
        this.strokeColor = strokeColor;
        this.backgroundColor = backgroundColor;
    }

    public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
        // Inset 1 px on each side so the 1 px stroke stays inside the component bounds; the corner
        // arc is 10 px.
        RoundRectangle2D rect = new RoundRectangle2D.Float(x+1, y+1, width-2, height-2, 10, 10);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The fill is drawn first so the outline paints over its edge.
        if (backgroundColor != null) {
            g2d.setPaint(backgroundColor);
            g2d.fill(rect);
        }
        g2d.setStroke(new BasicStroke(1));
        g2d.setPaint(strokeColor);
        g2d.draw(rect);
    }
    public Insets getBorderInsets(Component c) {
        return new Insets(3, 6, 3, 6);
    }

    public boolean isBorderOpaque() {
        return true;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
