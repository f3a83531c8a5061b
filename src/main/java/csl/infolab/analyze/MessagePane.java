/*
 * Shows the message lines of a test result in a read-only text pane on a colored panel, using ok
 * or failure colors chosen by the success flag. The constructor sets up the pane and applies
 * colors before inserting the joined text; updateColorSet can be called again to pick up changed
 * ColorSet colors.
 */
package csl.infolab.analyze;

import csl.infolab.ColorSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * message text of a test result
 */
public class MessagePane extends JPanel {
    JTextPane messageText;
    protected ColorSet colorSet;
    protected boolean success;
    /**
     * Kept across calls so updateColorSet reuses one attribute set for foreground and background.
     */
    protected SimpleAttributeSet attributeSet;

    public MessagePane(ColorSet colorSet, List<String> lines, boolean succeeded) {
        this.colorSet = colorSet;
        success = succeeded;
        setLayout(new BorderLayout());
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder());
        messageText = new JTextPane(TestCodeFileView.getDefaultDocument(false));
        messageText.setEditable(false);
        messageText.setBorder(BorderFactory.createEmptyBorder(5, 5,5,5));

        attributeSet = new SimpleAttributeSet();

        updateColorSet();

        // Lines are joined with newlines, so an empty list yields an empty message.
        String text = String.join("\n", lines);
        try {
            messageText.getDocument().insertString(0, text, null);
        } catch (Exception ex) {
            // On failure the trace is printed and the pane stays, without its text.
            ex.printStackTrace();
        }
        add(messageText);
    }

    public void updateColorSet() {
        Color backgroundColor, foregroundColor;
        if (success) {
            backgroundColor = colorSet.getColor(ColorSet.ColorType.MessageOkBackground);
            foregroundColor = colorSet.getColor(ColorSet.ColorType.MessageOkForeground);
        } else {
            backgroundColor = colorSet.getColor(ColorSet.ColorType.MessageFailureBackground);
            foregroundColor = colorSet.getColor(ColorSet.ColorType.MessageFailureForeground);
        }
        setBackground(backgroundColor);

        StyleConstants.setBackground(attributeSet, backgroundColor);
        StyleConstants.setForeground(attributeSet, foregroundColor);
        StyledDocument doc = messageText.getStyledDocument();
        // replace false keeps other paragraph attributes and changes only the two colors across
        // the whole document.
        doc.setParagraphAttributes(0, doc.getLength(), attributeSet, false);

        // The text pane's own background is set as well, so the chosen color is also painted
        // outside the text runs.
        messageText.setBackground(backgroundColor);
    }
}
