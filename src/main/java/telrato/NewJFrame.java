/*
 * A Swing window for editing FML or BML XML in a text area, loading it from and saving it to disk,
 * and posting it to a "Greta.Whiteboard" through a JavaAIRPlug. The only shared state is `plug`,
 * which `connect` creates, and `jTextArea1`, which every open, example, save and send action reads
 * or replaces. `connect` must run before `process`; `main` does this by building the frame,
 * connecting, then showing it, all on the event thread. Each menu item and button forwards to one
 * private handler, and the three send paths funnel into `process` with a fixed message type.
 */
package telrato;

import com.cmlabs.air.JavaAIRPlug;
import com.cmlabs.air.Message;
import com.cmlabs.air.Time;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class NewJFrame extends javax.swing.JFrame {
	/**
	 * Set to the chosen file whenever an open or save dialog is approved; each handler reads it
	 * only within that same call.
	 */
	File selected_file;
	/**
	 * Base path, relative to the working directory. It is joined with `FMLDirectory` or
	 * `BMLDirectory` to pick each dialog's start directory; the two directory names are also
	 * written into DOCTYPE paths on load and in the examples.
	 */
	static String greta_path = "./..";
	static String FMLDirectory = "fml";
	static String BMLDirectory = "bml";
	/**
	 * Null until `connect` runs; `process` dereferences it.
	 */
	private JavaAIRPlug plug;
	String ipname;

	/** Creates new form NewJFrame */
	public NewJFrame() {
		initComponents();
	}

	
		/*--------------------------------------------------------------------------
		+ Connect to the server    
		  --------------------------------------------------------------------------*/
		public void connect(String host, int port) {

			// "SimpleBMLSender" must match the sender name used in `process` and the module name
			// in the registration XML below.
			plug = new JavaAIRPlug("SimpleBMLSender",host,port);
			
			 // Init, the two-way connection and registration are each fatal on failure:
			 // `System.exit(1)` ends the JVM. Because `main` calls this before `setVisible`, the
			 // window never appears when any step fails.
			 if(!plug.init()) {
				    System.out.println("Could not connect to the Server on "+host+" on port "+port+". Exit.");
				    System.exit(1);
				  }

				  // Open two-way connection to the whiteboard

				  if(!plug.openTwoWayConnectionTo("Greta.Whiteboard")) {
				    System.out.println("Could not open callback connection to Greta.Whiteboard. Exit.");
				    System.exit(1);
				  }

				  // Register for output message

				  String xml=  "<module name=\"SimpleBMLSender\" allowselftriggering=\"yes\">"+
				    "              <spec>                 <context name=\"Psyclone.System.Ready\">   <phase id=\"Phase One\">"+
				    "                       <post to=\"Greta.Whiteboard\" type=\"Greta.Data.BML\" />"+
				    "                       <post to=\"Greta.Whiteboard\" type=\"Greta.Data.FML\" />"+
				    "                       <post to=\"Greta.Whiteboard\" type=\"Greta.RealtimePlayer.Command\" />"+
				    "</phase>   </context>"+
				    "              </spec>"+
				    "           </module>";

				  if(!plug.sendRegistration(xml)) {
				    System.out.println("Could not register for messages. Exit.");
				    System.exit(1);
				  } else {
					  System.out.println("Ready to send messages...");
				  }
			
		}
	

	
	
	/*--------------------------------------------------------------------------
	+ Post the given content as a message of the given type    
	  --------------------------------------------------------------------------*/
	public void process(String send, String message_type) {
	// Builds one message from "SimpleBMLSender" to "Greta.Whiteboard" whose content is the raw
	// string, with no validation. Any exception inside the try is caught and printed rather than
	// thrown, including the NullPointerException from a `plug` that is still null before
	// `connect`.
	Time now;
	
	  // `print` without a newline puts the type and the following outcome message on one console
	  // line.
	  System.out.print(message_type);
	  Message msg = new Message("SimpleBMLSender","Greta.Whiteboard",message_type);
	  
	  try {
		
	      msg.content = send;
	      
	     boolean posted =  plug.postOutputMessage(msg);
	      
	      if (!posted) {
	        System.out.println("I could not post message...");
	        
	      } else {
	    	  now = new Time();
	    	  System.out.println("Message posted at:"+now.printTime());
	    	  }
	  } catch (Exception myexception) {
	      System.out.println("I could not generate answer..."+myexception);
	    }
	}//process

	/**
	 * The null check lets this run safely even if `connect` was never called.
	 */
	public void destroy()
	{
		 if(plug!=null) plug.destroy();
	}
	
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {
		// Creates every component and hooks each listener to a named handler below. Menu items 7–9
		// get text but no listener.
		jFileChooser1 = new JFileChooser();
		jFileChooser2 = new JFileChooser();
		jButton3 = new JButton();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();
		jButton1 = new JButton();
		jButton2 = new JButton();
		jButton5 = new JButton();
		jMenuBar1 = new JMenuBar();
		jMenu1 = new JMenu();
		jMenuItem1 = new JMenuItem();
		jMenuItem2 = new JMenuItem();
		jMenuItem4 = new JMenuItem();
		jMenuItem3 = new JMenuItem();
		jMenu2 = new JMenu();
		jMenu3 = new JMenu();
		jMenuItem5 = new JMenuItem();
		jMenuItem6 = new JMenuItem();
		jMenuItem7 = new JMenuItem();
		jMenuItem8 = new JMenuItem();
		jMenuItem9 = new JMenuItem();
		jSeparator1 = new JSeparator();

		jButton3.setText("jButton3");

		// Closing the window ends the JVM directly.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("FML-APML / BML");

		jTextArea1.setColumns(20);
		jTextArea1.setRows(5);
		jScrollPane1.setViewportView(jTextArea1);

		jButton1.setText("Send as FML");
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		jButton2.setText("Clear");
		jButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});

		jButton5.setText("Send as BML");
		jButton5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton5ActionPerformed(evt);
			}
		});

		jMenu1.setText("File");

		jMenuItem1.setText("Open BML");
		jMenuItem1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMenuItem1ActionPerformed(evt);
			}
		});
		jMenu1.add(jMenuItem1);

		jMenuItem2.setText("Open FML");
		jMenuItem2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMenuItem2ActionPerformed(evt);
			}
		});
		jMenu1.add(jMenuItem2);

		jMenuItem4.setText("Save as BML");
		jMenuItem4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMenuItem4ActionPerformed(evt);
			}
		});
		jMenu1.add(jMenuItem4);

		jMenuItem3.setText("Save as FML");
		jMenuItem3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMenuItem3ActionPerformed(evt);
			}
		});
		jMenu1.add(jMenuItem3);

		jMenuBar1.add(jMenu1);

		jMenu2.setText("Edit");
		jMenuBar1.add(jMenu2);

		jMenu3.setText("Examples");

		jMenuItem5.setText("infinite expression");
		jMenuItem5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMenuItem5ActionPerformed(evt);
			}
		});
		jMenu3.add(jMenuItem5);

		jMenuItem6.setText("intensity");
		jMenuItem6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMenuItem6ActionPerformed(evt);
			}
		});
		jMenu3.add(jMenuItem6);

		jMenuItem7.setText("Item");
		jMenu3.add(jMenuItem7);

		jMenuItem8.setText("Item");
		jMenu3.add(jMenuItem8);

		jMenuItem9.setText("Item");
		jMenu3.add(jMenuItem9);
		jMenu3.add(jSeparator1);

		jMenuBar1.add(jMenu3);

		setJMenuBar(jMenuBar1);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, the text area takes the spare width. The buttons sit in a non-resizable
		// parallel group, so all three take the width of the widest.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 585, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
					.addComponent(jButton2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jButton5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jButton1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		// Vertically, FML and BML sit at the top. The gap with preferred size 357 can grow, which
		// pushes Clear to the bottom as the window is resized.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jButton1)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButton5)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 357, Short.MAX_VALUE)
						.addComponent(jButton2))
					.addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE))
				.addContainerGap())
		);

		pack();
	}// </editor-fold>

	/**
	 * Opens a BML file starting in `./../bml` and loads it line by line. Every line is rejoined
	 * with `\n`, so the loaded text ends with a newline even if the file did not.
	 */
	private void jMenuItem1ActionPerformed(ActionEvent evt) {
		final JFileChooser f = new JFileChooser();
		f.setCurrentDirectory(new File( greta_path  + "/" + BMLDirectory));
		ExampleFileFilter jfilter = new ExampleFileFilter();
		jfilter.addExtension("xml");
		f.setFileFilter(jfilter);
		int returnVal = f.showOpenDialog (this);

			 if (returnVal == JFileChooser.APPROVE_OPTION) {
					selected_file = f.getSelectedFile();
					String str;
					String text = "";
				    try {
				    	BufferedReader in = new BufferedReader
				    	(new FileReader(selected_file));
				    	while ((str = in.readLine()) != null) 
				    	{
				    	  String dtd = "\"bml.dtd\"";
				    	  // The match includes both quotes, so only a bare filename is rewritten:
				    	  // `SYSTEM "bml.dtd"` becomes `SYSTEM "bml/bml.dtd"`. An already
				    	  // rewritten `"bml/bml.dtd"` lacks the opening quote before `bml.dtd`, so
				    	  // loading a saved file twice leaves it unchanged.
				    	  if (str.contains(dtd))
				    	  {
				    		  str = str.replace(dtd, "\""+BMLDirectory + "/bml.dtd\"");
				    	  }
				    	  text += str + "\n";
				    	}
				    	in.close();
				    } catch (IOException e) {
				    	System.out.println("I could not read the file..."+e);
				    	return;
				    }
	
				// This runs only when the whole file was read; a read error leaves the text as it
				// was, and an empty file clears the area.
				jTextArea1.setText(text);
			 
			 }
			 
	
	}

	/**
	 * Save as FML starts the dialog in `./../fml` and writes the text area verbatim. `FileWriter`
	 * truncates an existing file without asking, and no extension is added to the chosen name.
	 */
	private void jMenuItem3ActionPerformed(ActionEvent evt) {
			// select file
		final JFileChooser f = new JFileChooser();
		  f.setCurrentDirectory(new File ( greta_path + "/" + FMLDirectory));

		  ExampleFileFilter jfilter = new ExampleFileFilter();
		  jfilter.addExtension("xml");
		  f.setFileFilter(jfilter);
		  int returnVal = f.showSaveDialog (this);

		  if (returnVal == JFileChooser.APPROVE_OPTION) {
					selected_file = f.getSelectedFile();
					
		 
				    try {
				    BufferedWriter out = new BufferedWriter(new FileWriter(selected_file));
				    out.write(jTextArea1.getText());
				    out.close();
				    } catch (IOException e) {
				    System.out.println("I could not save the file..."+e);
				    }
	
		  }
	}
	
	/**
	 * The same as Save as FML except for the start directory: both menu items write identical
	 * bytes, including any DTD path that was rewritten on load.
	 */
	private void jMenuItem4ActionPerformed(ActionEvent evt) {
		// select file
final JFileChooser f = new JFileChooser();
  f.setCurrentDirectory(new File( greta_path + "/" + BMLDirectory));

  ExampleFileFilter jfilter = new ExampleFileFilter();
  jfilter.addExtension("xml");
  f.setFileFilter(jfilter);
  int returnVal = f.showSaveDialog (this);

  if (returnVal == JFileChooser.APPROVE_OPTION) {
			selected_file = f.getSelectedFile();
			
 
		    try {
		    BufferedWriter out = new BufferedWriter(new FileWriter(selected_file));
		    out.write(jTextArea1.getText());
		    out.close();
		    } catch (IOException e) {
		    System.out.println("I could not save the file..."+e);
		    }

  }
}//jMenuItem4ActionPerformed
	
	/**
	 * The FML twin of the BML open handler. Here `"fml-apml.dtd"` becomes `"fml/fml-apml.dtd"`,
	 * and a read error returns before the text area is touched.
	 */
	private void jMenuItem2ActionPerformed(ActionEvent evt) {
		// select file
final JFileChooser f = new JFileChooser();
  f.setCurrentDirectory(new File( greta_path + "/" + FMLDirectory));

  ExampleFileFilter jfilter = new ExampleFileFilter();
  jfilter.addExtension("xml");
  f.setFileFilter(jfilter);
  int returnVal = f.showOpenDialog (this);

	 if (returnVal == JFileChooser.APPROVE_OPTION) {
			selected_file = f.getSelectedFile();
			String str;
			String text = "";
		    try {
		    	BufferedReader in = new BufferedReader
		    	(new FileReader(selected_file));
		    	while ((str = in.readLine()) != null) 
		    	{
		    	  String dtd = "\"fml-apml.dtd\"";
		    	  if (str.contains(dtd))
		    	  {
		    		  str = str.replace(dtd, "\""+FMLDirectory + "/fml-apml.dtd\"");
		    	  }
		    	  text += str + "\n";
		    	}
		    	in.close();
		    } catch (IOException e) {
		    	System.out.println("I could not read the file..."+e);
		    	return;
		    }

		jTextArea1.setText(text);
	 
	 }
	 
}


	/**
	 * Posts the whole text area as FML, whatever it contains, including an empty string.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {
		process(jTextArea1.getText(),"Greta.Data.FML");//jButton1ActionPerformed
	}

	private void jMenuItem5ActionPerformed(ActionEvent evt) {
		// The header builds the DOCTYPE from `BMLDirectory`, so the path matches the form the open
		// handler rewrites to: `bml/bml.dtd`.
		String header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + "<!DOCTYPE bml SYSTEM \"" + BMLDirectory + "/bml.dtd\">\n<bml>\n";
		String footer = "</bml>\n";         
		String example = 
         header
        +"\t<face id=\"exp\"  start=\"1.0\" end=\"infinite\">\n "	
        +"\t\t<description level=\"1\" type=\"gretabml\">\n" 
        + "\t\t\t<reference>faceexp=anger</reference>\n" 
        + "\t\t\t<FLD.value>0.00</FLD.value>\n" 
        + "\t\t\t<PWR.value>0.00</PWR.value>\n" 
        + "\t\t\t<REP.value>0.00</REP.value>\n" 
        + "\t\t\t<SPC.value>0.00</SPC.value>\n" 
        + "\t\t\t<TMP.value>0.00</TMP.value>\n" 
        + "\t\t</description>\n" 
        + "\t</face>\n" 
        + footer;
		jTextArea1.setText(example);
	}

	private void jMenuItem6ActionPerformed(ActionEvent evt) {
		// Four fear faces starting at 1, 4, 7 and 10 with intensities 0.2, 0.4, 0.7 and 0.9. Most
		// lines end in "\n " rather than "\n", so the following line gets an extra leading space.
		String header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + "<!DOCTYPE bml SYSTEM \"" + BMLDirectory + "/bml.dtd\">\n<bml>\n";
		String footer = "</bml>\n";         
		String example = 
		 header
		+"\t<face id=\"ex1\" start=\"1\" end=\"3\">\n "	
        +"\t\t<description level=\"1\" type=\"gretabml\">\n "			
        + "\t\t\t<reference>faceexp=fear</reference>\n " 
        + "\t\t\t<intensity>0.2</intensity>\n " 
        + "\t\t\t<SPC.value>-0.8</SPC.value>\n " 
        + "\t\t\t<TMP.value>0</TMP.value>\n " 
        + "\t\t\t<FLD.value>1</FLD.value>\n " 
        + "\t\t\t<PWR.value>-0.7</PWR.value>\n " 
        + "\t\t</description>\n " 
        + "\t</face>\n " 
        +"\t<face id=\"ex2\" start=\"4\" end=\"3\">\n "	
        +"\t\t<description level=\"1\" type=\"gretabml\">\n "
        + "\t\t\t<reference>faceexp=fear</reference>\n " 
        + "\t\t\t<intensity>0.4</intensity>\n " 
        + "\t\t\t<TMP.value>-1</TMP.value>\n " 
        + "\t\t\t<FLD.value>1</FLD.value>\n " 
        + "\t\t\t<PWR.value>-0.6</PWR.value>\n " 
        + "\t\t</description>\n " 
        + "\t</face>\n " 
        +"\t<face id=\"ex3\" start=\"7\" end=\"3\">\n "	
        +"\t\t<description level=\"1\" type=\"gretabml\">\n "			
        + "\t\t\t<reference>faceexp=fear</reference>\n " 
        + "\t\t\t<intensity>0.7</intensity>\n " 
        + "\t\t\t<TMP.value>0</TMP.value>\n " 
        + "\t\t\t<FLD.value>1</FLD.value>\n " 
        + "\t\t\t<PWR.value>-0.7</PWR.value>\n " 
        + "\t\t</description>\n " 
        + "\t</face>\n " 
        +"\t<face id=\"ex4\" start=\"10\" end=\"3.0\">\n "	
        +"\t\t<description level=\"1\" type=\"gretabml\">\n "			
        + "\t\t\t<reference>faceexp=fear</reference>\n " 
        + "\t\t\t<intensity>0.9</intensity>\n " 
        + "\t\t\t<TMP.value>0</TMP.value>\n " 
        + "\t\t\t<FLD.value>1</FLD.value>\n " 
        + "\t\t\t<PWR.value>-0.6</PWR.value>\n " 
        + "\t\t</description>\n " 
        + "\t</face>\n"
        +footer ;         
		jTextArea1.setText(example);
	}

	/**
	 * Posts a fixed realtime-player command before clearing the text, so the command goes out even
	 * when the area is already empty. It is posted through `process`, so a post failure is only
	 * printed and the text is still cleared.
	 */
	private void jButton2ActionPerformed(ActionEvent evt) {
		//clear RT queue
		process("DELETEDIFF 0 99999","Greta.RealtimePlayer.Command");
		// clear text area
		jTextArea1.setText("");
	}

	/**
	 * Posts the whole text area as BML. The only difference from Send as FML is the message type.
	 */
	private void jButton5ActionPerformed(ActionEvent evt) {                                         
	      process(jTextArea1.getText(),"Greta.Data.BML");
		}                 

	

	
	
    /**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		 final String ip_number;
	        if(args.length==1)
	        {
	        	ip_number=args[0];
	        }
	        else
	        {ip_number= "127.0.0.1";} 
		// `connect` runs on the event thread before the frame is shown, so the UI stays hidden
		// until registration succeeds or the JVM exits.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				NewJFrame frame = new NewJFrame();
				frame.connect(ip_number, 10000);
				frame.setVisible(true);
			}
		});
	}



	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;
	private JButton jButton5;
    private JFileChooser jFileChooser1;
    private JFileChooser jFileChooser2;
    private JMenu jMenu1;
    private JMenu jMenu2;
    private JMenu jMenu3;
    private JMenuBar jMenuBar1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem5;
    private JMenuItem jMenuItem6;
    private JMenuItem jMenuItem7;
    private JMenuItem jMenuItem8;
    private JMenuItem jMenuItem9;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    /**
     * The single text buffer shared by loading, the examples, saving, sending and clearing.
     */
    private JTextArea jTextArea1;
    // End of variables declaration
	
	
}
