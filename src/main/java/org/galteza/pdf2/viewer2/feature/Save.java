package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.DocumentPanelEvent;
import org.galteza.pdf2.viewer2.DocumentPanelListener;
import org.galteza.pdf2.viewer2.Exporter;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * The <code>Save</code> class is the default implementation of a "Save" feature.
 * <p>The feature is only enabled by default if <code>{@link Util#hasFilePermission()}</code>
 * returns true.
 * <p>Whether a prompt is shown before overwriting an existing file can be set by calling
 * the <code>{@link #setPromptOnOverwrite(boolean) setPromptOnOverwrite}</code> method or by
 * setting the <code>promptOnOverwrite</code> property (see <code>{@link PDFViewer}</code> for
 * an explanation of property files).
 */
public class Save extends ViewerWidget implements DocumentPanelListener {
	
	private AbstractAction saveAction;
	private boolean promptOnOverwrite = false;
	
	/**
	 * Create an instance of this feature, with default positions
	 */
    public Save() {
        super("Save");
        setButton("Document","resources/icons/disk.png","PDFViewer.tt.Save");
        setMenu("File\tSave",'s');
        saveAction = new AbstractAction() {
        	public void actionPerformed(ActionEvent e) {
        		Save.this.action(new ViewerEvent(e,getViewer()));
        	}
        };
        
    }

    /**
     * Saves the file. 
     */
    public void action(ViewerEvent e) {
    	// promptOnOverwrite is read at each call, so a later setter call takes effect.
    	save(e,null,null,true,promptOnOverwrite);
    }
    
    /**
     * Returns the action to associate with a menu and button.
     */
    public ActionListener createActionListener() {
    	return saveAction;
    }
    
    /**
     * Returns true only if <code>{@link Util#hasFilePermission}</code> returns true.
     */
    public boolean isEnabledByDefault() {
        return Util.hasFilePermission();
    }
    
	public void initialize(PDFViewer viewer) {
		super.initialize(viewer);
		String pfo = (String)getFeatureProperty(viewer,"promptOnOverwrite");
		if (pfo!=null) {
			// Only the exact, case-sensitive value "true" turns prompting on. If the property is
			// absent, the current setting is kept.
			setPromptOnOverwrite("true".equals(pfo));
		}
		viewer.addDocumentPanelListener(this);
	}

	public void documentUpdated(DocumentPanelEvent e) {
		String type = e.getType();
		DocumentPanel active = e.getDocumentPanel();
		// A permission change on a background panel is ignored, so it can't enable or disable Save
		// for a document that isn't shown.
		if (type.equals("activated") || (type.equals("permissionChanged") && active==getViewer().getActiveDocumentPanel())) {
			// Save stays disabled while no PDF is loaded or the document refuses the "Save"
			// permission.
			saveAction.setEnabled(active.getPDF()!=null && active.hasPermission("Save"));
		} else if (type.equals("deactivated")) {
			// With no active document there is nothing to save.
			saveAction.setEnabled(false);
		}
	}
	/**
	 * Sets whether a prompt will be shown if a file of the same name already exists.
	 * The default is false.
	 */
	public void setPromptOnOverwrite(boolean t) {
		promptOnOverwrite=t;
	}
    
	/**
	 * Saves or exports the given document.
	 * 
	 * @param e the event causing the save
	 * @param exporter the Exporter to use
	 */
	public static void save(ViewerEvent e, Exporter exporter, String type, boolean dialog, boolean promptOnOverwrite) {
		// doPrivileged lets the file write run with this library's own permissions, even when the
		// caller's code has fewer.
		AccessController.doPrivileged(new Save.SaveAction(e,exporter,type,dialog,promptOnOverwrite));
    }

	/**
	 * Writes the event's document to a file, as PDF or through an exporter. The file is the one
	 * the document was opened from, unless a chooser is asked for or there is no such file.
	 */
	static class SaveAction implements PrivilegedAction {
		private final ViewerEvent event;
		private final Exporter exporter;
		private final String type;
		private final boolean dialog;
		private final boolean promptOnOverwrite;

		SaveAction(ViewerEvent event, Exporter exporter, String type, boolean dialog, boolean promptOnOverwrite) {
			this.event = event;
			this.exporter = exporter;
			this.type = type;
			this.dialog = dialog;
			this.promptOnOverwrite = promptOnOverwrite;
		}

		public Object run() {
			DocumentPanel panel = event.getDocumentPanel();
			PDF pdf = panel.getPDF();
			String name = panel.getWindowTitle();
			File file = name == null ? null : new File(name);
			if (dialog || file == null) {
				JFileChooser chooser = new JFileChooser();
				if (file != null) {
					chooser.setSelectedFile(file);
				}
				if (chooser.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) {
					return null;
				}
				file = chooser.getSelectedFile();
			}
			if (promptOnOverwrite && file.exists() && JOptionPane.showConfirmDialog(panel, UIManager.getString("PDFViewer.ConfirmOverwriteText"), UIManager.getString("PDFViewer.Confirm"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return null;
			}
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					if (exporter == null) {
						pdf.render(out);
					} else {
						exporter.export(pdf, type, out);
					}
				} finally {
					out.close();
				}
				if (exporter == null) {
					panel.setDirty(false);
				}
			} catch (Exception ex) {
				Util.displayThrowable(ex, panel);
			}
			return null;
		}
	}
}
