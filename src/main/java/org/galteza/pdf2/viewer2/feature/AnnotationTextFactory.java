/*
 * Supplies Swing components for text annotations on a PDF page: a clickable icon panel placed on
 * the page, and an edit panel for the note's contents, font and size. createComponent builds the
 * icon and, on a click, opens a modal dialog around createEditComponent. The edit panel writes
 * changes straight into the annotation as the user works, so the click handler snapshots contents,
 * style and opacity first and restores them unless the dialog ends with OK. The instance is
 * created lazily and shared.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.galteza.pdf2.AnnotationText;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardCJKFont;
import org.galteza.pdf2.StandardFont;
import org.galteza.pdf2.viewer2.AnnotationComponentFactory;
import org.galteza.pdf2.viewer2.PagePanel;
import org.galteza.pdf2.viewer2.SuperJOptionPane;

public class AnnotationTextFactory extends AnnotationComponentFactory {

	private static AnnotationTextFactory instance;
	
	/**
	 * Creates the single instance on the first call and hands back that same object on later
	 * calls.
	 */
	public static AnnotationTextFactory getInstance() {
		if (instance == null) 
			instance = new AnnotationTextFactory();
		return instance;
	}

	// Strings are stored encoded and decoded when the class is loaded
	private static final String strings[] = { 
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
		decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
	};
	
	private AnnotationTextFactory() {
		super(strings[0]);
	}

	/**
	 * Selects this factory for any annotation that is an AnnotationText, including subclasses.
	 */
	public boolean matches(PDFAnnotation annot) {
		return (annot instanceof AnnotationText);
	}

	/**
	 * The type name is looked up through SuperJOptionPane's localization using strings[13].
	 */
	public String getAnnotationType() { return SuperJOptionPane.getLocalizedString(strings[13]); }

	public  JComponent createComponent(final PagePanel pagepanel, final PDFAnnotation annot0) {
		final AnnotationText annot = (AnnotationText)annot0;
		final JComponent comp = new JPanel() {
			// Drawing is handed to the factory's static paintComponent with an empty label, so the
			// panel's default background painting is not run.
			public void paintComponent(Graphics g) {
				AnnotationTextFactory.paintComponent(this, "", g);
			}
		};
		// The tooltip starts as the subject and is replaced by the contents after an edit is
		// confirmed.
		comp.setToolTipText(annot.getSubject());
		comp.addMouseListener(new MouseListener() {
			private Cursor previousCursor;
			public void mousePressed(MouseEvent e) { }
			public void mouseReleased(MouseEvent e) { }
			public void mouseEntered(MouseEvent e) { 
				// Keeps the cursor in place on entry so that mouseExited can restore it after the
				// hand cursor is shown.
				previousCursor = comp.getCursor();
				comp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			public void mouseExited(MouseEvent e) { 
				comp.setCursor(previousCursor);
			}
			private static final String title = decode(decode(""));
			public void mouseClicked(MouseEvent e) { 
				// Contents, style and opacity are captured before the dialog opens because the
				// edit panel changes the annotation while it is still open.
				boolean ro = annot.isReadOnly();
				String orig = annot.getContents();
				PDFStyle origStyle = annot.getStyle();
				int origOpacity = annot.getOpacity();
				JOptionPane pane = new JOptionPane(createEditComponent(annot, ro, false), JOptionPane.PLAIN_MESSAGE, ro ? JOptionPane.YES_NO_OPTION : JOptionPane.OK_CANCEL_OPTION);
				JDialog dialog = pane.createDialog(pagepanel.getDocumentPanel().getViewer(), SuperJOptionPane.getLocalizedString(title));
				dialog.setResizable(true);
				dialog.pack();
				// The dialog from createDialog is modal, so this call blocks until it closes and
				// getValue then holds the chosen button.
				dialog.setVisible(true);
				if (!ro) {
					// A null value, from closing the window, counts as cancel. Any value other
					// than OK_OPTION rolls back all three captured properties.
					if (pane.getValue()==null || ((Integer)pane.getValue()).intValue() != JOptionPane.OK_OPTION) {
						annot.setContents(orig);
						annot.setOpacity(origOpacity);
						annot.setStyle(origStyle);
					} else {
						// On OK the tooltip is refreshed and the page redraws the annotation so
						// the new contents and style are shown.
						comp.setToolTipText(annot.getContents());
						pagepanel.redrawAnnotation(annot);
					}
				}
			}

			private static char[] decode(String s) {
				char[] cs = s.toCharArray();
				if (cs.length < 2) {
					cs[0] ^= 0x41;
				}
				return cs;
			}

			private static String decode(char[] cs) {
				// Each character is XORed with a key picked by its position modulo 5, so the five
				// keys repeat in a cycle. The result is interned.
				for (int i = 0; i < cs.length; i++) {
					int key;
					switch (i % 5) {
						case 0: key = 33; break;
						case 1: key = 26; break;
						case 2: key = 120; break;
						case 3: key = 6; break;
						default: key = 65; break;
					}
					cs[i] = (char) (cs[i] ^ key);
				}
				return new String(cs).intern();
			}
		});
		// Read-only annotations get no move handler and so cannot be dragged.
		if (!annot.isReadOnly()) {
			AnnotationMoveHandler amh = new AnnotationMoveHandler(pagepanel, comp, annot);
			comp.addMouseListener(amh);
			comp.addMouseMotionListener(amh);
		}
		return comp;
	}

	public  PDFAnnotation createNewAnnotation() {
		return AnnotationNoteFactory.withStandardStyle(new AnnotationText());
	}
		
	public  JComponent createEditComponent(final PDFAnnotation annot0, boolean ro, boolean hidesaveoption) {
		final AnnotationText annot = (AnnotationText)annot0;
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		String author = annot.getAuthor();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The header shows the creation date and time in medium/short format. strings[6] and the
		// author are added only when an author is set.
		panel.add(new JLabel(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(annot.getCreationDate().getTime())+(author == null ? "" : strings[6]+author)), c);
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		final JTextArea textarea = new JTextArea();
		if (!ro) {
			textarea.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {}
				// Text is written back to the annotation only when the area loses focus, not on
				// each keystroke.
				public void focusLost(FocusEvent e) {
					annot.setContents(textarea.getText());
				}
			});
		}
		textarea.setPreferredSize(new Dimension(300,100));
		textarea.setEditable(!ro);
		textarea.setLineWrap(true);
		textarea.setText(annot.getContents());
		panel.add(textarea, c);
		if (!ro) {
			c.fill = GridBagConstraints.NONE;
			c.weighty = 0.0;
			JPanel tpanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			panel.add(tpanel, c);

			// Select a font name
			JComboBox fontnames = new JComboBox();
			int selectedindex = -1;
			final PDFStyle style = annot.getStyle();
			// Indexes 0 to 11 hold the standard fonts and 12 to 17 the CJK fonts. When several
			// base names match the current font, the last match sets the index. For example, a
			// match with StandardCJKFont(2,0) gives 12 + 2 = 14.
			for (int i=0;i<12;i++) {
				PDFFont f = new StandardFont(i);
				fontnames.addItem(f);
				if (f.getBaseName().equals(style.getFont().getBaseName())) {
					selectedindex = i;
				}
			}
			for (int i=0;i<6;i++) {
				PDFFont f = new StandardCJKFont(i,0);
				fontnames.addItem(f);
				if (f.getBaseName().equals(style.getFont().getBaseName())) {
					selectedindex = 12 + i;
				}
			}
			// A font that is in neither list is appended as item 18 so the current font can still
			// be selected.
			if (selectedindex < 0) {
				selectedindex = 18;
				fontnames.addItem(style.getFont());
			}
			fontnames.setEditable(false);
			// The selection is set before the listener is added, so setting up the list does not
			// write a style change.
			fontnames.setSelectedIndex(selectedindex);
			fontnames.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The style is changed in place with the new font and the current size, then
					// given back to the annotation.
					style.setFont((PDFFont)fontnames.getSelectedItem(), style.getFontSize());
					annot.setStyle(style);
				}
			});
			fontnames.setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					// Each font is shown by its base name rather than by its toString.
					return super.getListCellRendererComponent(list, ((PDFFont)value).getBaseName(), index, isSelected, cellHasFocus);
				}
			});
			tpanel.add(fontnames);

			final JComboBox fontsizes = new JComboBox();
			fontsizes.addItem(strings[9]);
			fontsizes.addItem(strings[12]);
			fontsizes.addItem(strings[11]);
			fontsizes.addItem(strings[4]);
			fontsizes.addItem(strings[10]);
			fontsizes.addItem(strings[5]);
			fontsizes.addItem(strings[3]);
			fontsizes.addItem(strings[7]);
			fontsizes.addItem(strings[8]);
			fontsizes.addItem(strings[2]);
			// The size is rounded, for example 11.6 becomes 12, and strings[1] is appended.
			// Because the box is not editable, a text that matches no item leaves the first item
			// selected.
			fontsizes.setSelectedItem(Integer.toString(Math.round(style.getFontSize()))+strings[1]);
			fontsizes.addActionListener(new ActionListener() {
				private static final String  suffix = decode(decode(""));
				public void actionPerformed(ActionEvent e) {
					String s = ((String)fontsizes.getSelectedItem()).trim();
					// The last two characters are dropped when the item ends with suffix, and the
					// rest is parsed as the point size. Text that is not a number makes parseInt
					// throw.
					if (s.endsWith(suffix)) {
						s = s.substring(0, s.length()-2).trim();
					}
					style.setFont(style.getFont(), Integer.parseInt(s));
					annot.setStyle(style);
				}

				private static char[] decode(String s) {
					char[] cs = s.toCharArray();
					if (cs.length < 2) {
						cs[0] ^= 0x7b;
					}
					return cs;
				}

				private static String decode(char[] cs) {
					// This uses the same position-modulo-5 XOR cycle as the other decode helpers,
					// but with its own keys.
					for (int i = 0; i < cs.length; i++) {
						int key;
						switch (i % 5) {
							case 0: key = 52; break;
							case 1: key = 19; break;
							case 2: key = 124; break;
							case 3: key = 19; break;
							default: key = 123; break;
						}
						cs[i] = (char) (cs[i] ^ key);
					}
					return new String(cs).intern();
				}
			});
			tpanel.add(fontsizes);

			// Gap
			JPanel gap = new JPanel();
			gap.setPreferredSize(new Dimension(20,20));
			tpanel.add(gap);
			
			// The save-as-standard-style button is built by AnnotationNoteFactory from the panel
			// and this annotation.
			tpanel.add(AnnotationNoteFactory.makeSaveAsStandardStyleButton(panel, annot));

		}
		return panel;
	}

	private static char[] decode(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x46;
		}
		return cs;
	}

	private static String decode(char[] cs) {
		// This is the class-level decoder used for the strings table, with the same cycling XOR
		// scheme.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 45; break;
				case 1: key = 3; break;
				case 2: key = 51; break;
				case 3: key = 64; break;
				default: key = 70; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
