package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A LongRunningTask is an event that may take some time to complete and requires
 * progress bars etc, such as printing or importing a PDF.
 */
public abstract class LongRunningTask 
{
	private boolean cancelled;
	private boolean running;

    private final static String[] strings = {
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars(""))
    };

	/**
     * Whether this task can be cancelled. If true, a cancel button is shown
     */
    public abstract boolean isCancellable();
    
    /**
     * Has this task been cancelled (by clicking the "cancel" button, or because run() failed)
     */
    public boolean isCancelled() 	{ return cancelled; }
    
    /**
     * Whether this task is running
     */
    public boolean isRunning() { return running; }
    
    /**
     * Cancels the task
     */
    public void cancel()
    {
    	// Only a flag is set here; run() is responsible for watching it
    	// as it runs in a background thread.
    	cancelled = true;
    }
    
    /**
     * What proportion of the task is complete.
     * @return the float indicating percentage complete: e.g, 0.42 means 42% complete, or 1.34 means 134% complete.
     */
    public abstract float getProgress();
    
    /**
     * Start the task
     * @throws Exception if there was a problem completing this operation for any reason
     */
    public abstract void run() throws Exception;

    /**
     * Start the task, running in a thread. A progress dialog will be shown if run() doesn't complete 
     * immediately. If an exception occurs within run() it will be shown in a JOptionPane.
     * @param component a component
     * @param description description of the task, or null
     */
    public Thread start(final JComponent component, String description)
    {
    	// Tasks currently showing a dialog for this component, used to stack their dialogs
    	synchronized(component)
    	{
    		if(component.getClientProperty(strings[3]) == null)
    		{
    			component.putClientProperty(strings[3], Collections.synchronizedCollection(new LinkedList()));
    		}
    	}
    	final Collection clientProperty = (Collection)component.getClientProperty(strings[3]);

        final JDialog dialog		= new JDialog(JOptionPane.getFrameForComponent(component));
        dialog.setModal(false);
        
        final JProgressBar  bar		= new JProgressBar(0,100);
        JPanel 				panel	= new JPanel(new BorderLayout(10,0));
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        dialog.setContentPane(panel);

		if (description != null) {
            panel.add(new JLabel(description),strings[0]);
        }
        
        /* Add a cancel button if this operation is cancellable */
		panel.add(bar, strings[2]);        
        if (isCancellable()) {
            final JButton button = new JButton(SuperJOptionPane.getLocalizedString(strings[4]));
            button.addActionListener(new ActionListener() 
            {
            	public void actionPerformed(ActionEvent e) 
            	{ 
            		// Invoke the cancel method of the long running task 
            		cancel();
            		button.setEnabled(false);
            	}
            });
            panel.add(button, strings[1]);
        }

        dialog.setUndecorated(true);
        dialog.setResizable(false);
        final Timer timer = new Timer();
        
        timer.schedule(new TimerTask() 
        {
            public void run() 
            {           	
            	SwingUtilities.invokeLater(new Runnable()  // Making sure everything is pukka on the EDT, 
            	// while the timer makes sure we don't flash up the progress dialog unless it takes > 1 second 
                {
                	public void run() 
                {
                    if(!dialog.isVisible()) 
                    {
                        clientProperty.add(LongRunningTask.this);
                    	dialog.pack();
                        dialog.setLocationRelativeTo(component);
                        int size = clientProperty.size();
                        dialog.setLocation(dialog.getLocation().x, dialog.getLocation().y + dialog.getHeight() * size);
                        dialog.setVisible(true);
                    }
                	float progress = getProgress();

                    if(progress != progress) 
                    {
                        bar.setVisible(false);
                    } 
                    else 
                    {
                        bar.setVisible(true);
                        int v = (int) (getProgress()*100f);
                        v = Math.min(100,v);
                        v = Math.max(0,v);
                        bar.setValue(v);
                    }
                }
                });
            }
        }, 1000L, 100L);

        Thread thread = new Thread() 
        {
            public void run() 
            {
                try 
                {
                    LongRunningTask.this.run();
                }
                catch(Exception e) 
                {
                    Util.displayThrowable(e, component);
                    cancel();
                }
                running = false;
                timer.cancel(); 		// Ensure that even if run() was successful it gets cancelled
                clientProperty.remove(LongRunningTask.this);
                // Dispose the dialog on the EDT, but only if it was shown
                SwingUtilities.invokeLater(new Runnable() 
                 {
                	 public void run() 
                	 {
                		 if (dialog.isVisible()) dialog.dispose();
                	 }
                });
            }
        };
        running = true;
        thread.start(); 		// kick off the long running task
        return thread;
    }

   private final static char[] stringToChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length<2) {
            chars[0] ^= 0x0a;
        }
        return chars;
    }

    private final static String charsToString(final char[] chars) {
        final int n = chars.length;
        for (int i=0,m=n;i<m;i++) {
            chars[i] ^= ((i%5) == 0) ? 0x21 : ((i%5) == 1) ? 0x43 : ((i%5) == 2) ? 0x1a : ((i%5) == 3) ? 0x11 : 0x0a;
        }
        return new String(chars).intern();
    }
}
