import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

/**
 * This class is the main window where the user inputs information
 * 
 */

public class MainWindow {
	private JFrame frame;
	private JTextField field_ip;
	private JTextField field_portA;
	private JTextField field_portB;
	private JTextField field_portC;
	private JTextField txtOptionalKnockerKey;
	
	/**
	 * this is a packaged simple class for each knocking port attempt
	 */
	class PortTask {
		private String value;
		private String label;
		public PortTask(String taskvalue, String tasklabel) {
			this.value = taskvalue;
			this.label = tasklabel;
		}
		public String getValue(){
			return value;
		}
		public void setValue(String newValue){
			this.value = newValue;
		}
		public String getLabel(){
			return label;
		}
		public void setLabel(String newLabel){
			this.label = newLabel;
		}
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		String opSysName = System.getProperty("os.name").toLowerCase();
		// These Mac properties take effect only if set before the first AWT window is created,
		// which happens inside invokeLater below.
		if(opSysName.contains("mac")) {
			System.setProperty("apple.awt.application.name", "Murus Knocker");
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			
			UIManager.getInstalledLookAndFeels();
		}
		
		// Swing components are built and shown on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MainWindow window = new MainWindow();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * Create the application.
	 */
	public MainWindow() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */

	private void initialize() {
		frame = new JFrame();
		frame.setResizable(false);
		frame.setBounds(100, 100, 382, 413);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout every component is placed by its own bounds, and the frame can't be
		// resized to disturb them.
		frame.getContentPane().setLayout(null);
		frame.setFocusable(true);
		
		JLabel lblServer = new JLabel("Server:");
		lblServer.setBounds(10, 11, 47, 20);
		frame.getContentPane().add(lblServer);
		
		JLabel ip_error = new JLabel("!");
		ip_error.setForeground(Color.RED);
		ip_error.setFont(new Font("Tahoma", Font.BOLD, 15));
		ip_error.setBounds(321, 9, 16, 20);
		ip_error.setVisible(false);
		
		JLabel key_error = new JLabel("!");
		key_error.setFont(new Font("Tahoma", Font.BOLD, 15));
		key_error.setForeground(Color.RED);
		key_error.setBounds(321, 40, 16, 24);
		key_error.setVisible(false);
		
		frame.getContentPane().add(key_error);
		
		field_ip = new JTextField();
		field_ip.addKeyListener(new KeyAdapter() {
			/**
			 * Check IP address input real-time
			 * @param keyEvent -> the IP has been changed
			 */
			public void keyReleased(KeyEvent keyEvent) {
				String value = field_ip.getText();
				if(isValidIP(value)) {
					ip_error.setVisible(false);
				}
				else {
					ip_error.setVisible(true);
				}
			}
			
		});
		
		field_ip.setText("Target IP Address");
		field_ip.addFocusListener(new FocusAdapter() {
			/**
			 * To actually get a disappearing placeholder string
			 * @param e when user clicks into the IP adress field
			 */
			@Override
			public void focusGained(FocusEvent e) {
				// The placeholder text is cleared only if it is still there, so typed input
				// survives a refocus.
				if (field_ip.getText().trim().equals("Target IP Address") )
				{
					field_ip.setText("");
				}
			}
			/**
			 * To check that the host resolves and bring the placeholder string back if there's no input
			 * @param e when user leaves the IP adress field
			 */
			@Override
			public void focusLost(FocusEvent e) {
				String value = field_ip.getText();
				try {
					// This resolves names as well as literal addresses, so the marker can disagree
					// with the regex check done on key release.
					InetAddress add = InetAddress.getByName(value);
					if(add!=null) {
						ip_error.setVisible(false);
					} else {
						ip_error.setVisible(true);
					}
				} catch (UnknownHostException ex) {
					 ip_error.setVisible(true);
				}
				// The placeholder is put back only after the resolution check, so a blank field is
				// checked as typed, not as the placeholder text.
				if(field_ip.getText().trim().equals("")) field_ip.setText("Target IP Address");
				
			}
		});
		field_ip.setBounds(87, 11, 224, 20);
		frame.getContentPane().add(field_ip);
		field_ip.setColumns(10);
		
		JLabel lblPorts = new JLabel("Ports:");
		lblPorts.setBounds(11, 75, 46, 20);
		frame.getContentPane().add(lblPorts);
		
		field_portA = new JTextField();
		field_portA.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				// The key is judged before the character is inserted. Any key that isn't a digit,
				// Delete, Cancel or Backspace makes the field read-only, so that keystroke is
				// dropped. The next allowed key makes the field editable again.
				if((keyEvent.getKeyChar()>='0' && keyEvent.getKeyChar()<='9')||keyEvent.getKeyCode()== KeyEvent.VK_DELETE||keyEvent.getKeyCode()==KeyEvent.VK_CANCEL||keyEvent.getKeyCode()==KeyEvent.VK_BACK_SPACE) {
					field_portA.setEditable(true);
				}
				else {
					field_portA.setEditable(false);
				}
			}
		});
		
		field_portA.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (field_portA.getText().trim().equals("Port A") )
				{
					field_portA.setText("");
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				if(field_portA.getText().trim().equals("")) field_portA.setText("Port A");
				
			}
		});
		field_portA.setText("Port A");
		field_portA.setToolTipText("A");
		field_portA.setBounds(87, 75, 68, 20);
		frame.getContentPane().add(field_portA);
		field_portA.setColumns(10);
		
		field_portB = new JTextField();
		field_portB.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				if((keyEvent.getKeyChar()>='0' && keyEvent.getKeyChar()<='9')||keyEvent.getKeyCode()== KeyEvent.VK_DELETE||keyEvent.getKeyCode()==KeyEvent.VK_CANCEL||keyEvent.getKeyCode()==KeyEvent.VK_BACK_SPACE) {
					field_portB.setEditable(true);
				}
				else {
					field_portB.setEditable(false);
				}
			}
		});
		
		field_portB.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (field_portB.getText().trim().equals("Port B") )
				{
					field_portB.setText("");
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				if(field_portB.getText().trim().equals("")) field_portB.setText("Port B");
				
			}
		});
		field_portB.setText("Port B");
		field_portB.setToolTipText("B");
		field_portB.setColumns(10);
		field_portB.setBounds(165, 75, 68, 20);
		frame.getContentPane().add(field_portB);
		
		field_portC = new JTextField();
		field_portC.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				if((keyEvent.getKeyChar()>='0' && keyEvent.getKeyChar()<='9')||keyEvent.getKeyCode()== KeyEvent.VK_DELETE||keyEvent.getKeyCode()==KeyEvent.VK_CANCEL||keyEvent.getKeyCode()==KeyEvent.VK_BACK_SPACE) {
					field_portC.setEditable(true);
				}
				else {
					field_portC.setEditable(false);
				}
			}
		});
		
		field_portC.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (field_portC.getText().trim().equals("Port C") )
				{
					field_portC.setText("");
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				if(field_portC.getText().trim().equals("")) field_portC.setText("Port C");
				
			}
		});
		field_portC.setText("Port C");
		field_portC.setToolTipText("C");
		field_portC.setColumns(10);
		field_portC.setBounds(243, 75, 68, 20);
		frame.getContentPane().add(field_portC);
		
		JLabel lblSequence = new JLabel("Sequence:");
		lblSequence.setBounds(10, 108, 75, 14);
		frame.getContentPane().add(lblSequence);
		
		JSpinner spinner = new JSpinner();
		// The count runs from 2 to 8 in steps of 1, so it always stays one digit.
		spinner.setModel(new SpinnerNumberModel(2, 2, 8, 1));
		spinner.setBounds(209, 244, 54, 24);
		frame.getContentPane().add(spinner);
		
		String[] portarray = { "A","B","C" };
		final JComboBox comboBox = new JComboBox(portarray);
		comboBox.setBackground(Color.WHITE);
		comboBox.setSelectedIndex(0);
		comboBox.setBounds(87, 246, 75, 20);
		frame.getContentPane().add(comboBox);
		
		JLabel lblFor = new JLabel("for");
		lblFor.setBounds(179, 246, 20, 20);
		frame.getContentPane().add(lblFor);
		
		JLabel lblTimes = new JLabel("times");
		lblTimes.setBounds(271, 246, 40, 20);
		frame.getContentPane().add(lblTimes);
		
		JLabel lblKnockPort = new JLabel("Knock port:");
		lblKnockPort.setBounds(10, 246, 68, 20);
		frame.getContentPane().add(lblKnockPort);
		
		final DefaultListModel<PortTask> model = new DefaultListModel<PortTask>();
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(87, 106, 224, 127);
		frame.getContentPane().add(scrollPane);
		final JList<PortTask> list = new JList<PortTask>(model);
		
		// Shows each task's label instead of the object's default text.
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Component renderer = super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
				if (renderer instanceof JLabel && value instanceof PortTask) {
					((JLabel) renderer).setText(((PortTask) value).getLabel());
				}
					return renderer;
			}
			});
		scrollPane.setViewportView(list);
		
		JButton deleteTask = new JButton("-");
		deleteTask.setBackground(Color.WHITE);
		deleteTask.setForeground(Color.BLACK);
		deleteTask.setBorder(UIManager.getBorder("Button.border"));
		deleteTask.setMargin(new Insets(0, 0, 0, 0));
		deleteTask.addActionListener(new ActionListener() {
			/**
			 * To delete the selected knocking action
			 * @param e the user selected some knocking actions and then use this button to delete them from the list
			 */
			public void actionPerformed(ActionEvent e) {
				// With nothing selected the array is empty and nothing is removed.
				int[] selectedIx = list.getSelectedIndices();
				// remove from the end so earlier removals don't shift later indices
				for(int i = selectedIx.length - 1; i >= 0; i--) {
					model.remove(selectedIx[i]);
				}
				
			}
		});
		deleteTask.setBounds(321, 211, 42, 23);
		frame.getContentPane().add(deleteTask);
		
		JButton addTask = new JButton("+");
		addTask.setBackground(Color.WHITE);
		addTask.setForeground(Color.BLACK);
		addTask.setBorder(UIManager.getBorder("Button.border"));
		addTask.setMargin(new Insets(0, 0, 0, 0));
		addTask.addActionListener(new ActionListener() {
			/**
			 * To add new knocking action to the list
			 * @param e the user input the components of the knocking action and then add button, the knocking action will be added to the list
			 */
			public void actionPerformed(ActionEvent e) {
				String port = String.valueOf(comboBox.getSelectedItem());
				String times = String.valueOf(spinner.getValue());
				// The value packs the letter and count, for example "A2". The label is the text
				// the list shows.
				model.addElement( 
						new PortTask(port+times,"Knock port "+port+" for "+times+" times") );
			}
			
		});
		addTask.setBounds(321, 245, 42, 23);
		frame.getContentPane().add(addTask);
		
		JButton button_Knock = new JButton("Knock");
		button_Knock.addActionListener(new ActionListener() {
			/**
			 * start the knocking action
			 * @param e while the knocking list and three port numbers are present and IP address is valid, knocking can be processed
			 */
			public void actionPerformed(ActionEvent e) {
				// Knocking needs the IP to have the right shape, all three port fields filled rather
				// than showing their placeholders, and at least one task in the list.
				if(isValidIP(field_ip.getText()) && !field_portA.getText().trim().equals("Port A") && !field_portB.getText().trim().equals("Port B") && !field_portC.getText().trim().equals("Port C") && model.getSize()>0) {
					int portA = Integer.parseInt(field_portA.getText());
					int portB = Integer.parseInt(field_portB.getText());
					int portC = Integer.parseInt(field_portC.getText());
					// Knocks run in list order, and each task repeats its port back to back. Tasks
					// A2 then C3 knock A, A, C, C, C. This all runs on the event dispatch thread,
					// so the window stays frozen until every connect returns, up to 2000 ms each.
					for (int i=0;i<list.getModel().getSize();i++) {
						String task = list.getModel().getElementAt(i).getValue();
						String portchar = String.valueOf(task.charAt(0));
						// The task value is a port letter followed by a count, and only its last
						// character is read as the count. For example, "B3" knocks port B three
						// times, and "4", from a key digit that names no port, knocks port 0 four
						// times. This holds because the spinner and the key digits only produce
						// single-digit counts.
						int numknock = Integer.parseInt(String.valueOf(task.charAt(task.length()-1)));
						for(int k = 0; k<numknock;k++) {
							int taskport;
							switch(portchar) {
							case "A":
								taskport = portA;
								break;
							case "B":
								taskport = portB;
								break;
							case "C":
								taskport = portC;
								break;
							// Reached for tasks built from a key digit other than 1 to 3, whose
							// value has no port letter.
							default:
								taskport = 0;
								break;
							
							}
							System.out.println(field_ip.getText());
							System.out.println(taskport);
							available(field_ip.getText(), taskport);
						}
					}
				}
				
			}
		});
		button_Knock.setBackground(Color.WHITE);
		button_Knock.setBounds(144, 277, 89, 23);
		frame.getContentPane().add(button_Knock);
		
		frame.getContentPane().add(ip_error);
		
		txtOptionalKnockerKey = new JTextField();
		txtOptionalKnockerKey.addActionListener(new ActionListener() {
			/**
			 * Type in the knocking key and the program will automatically split the key into fields and list the knocking actions
			 */
			public void actionPerformed(ActionEvent e) {
				// Fields and list are cleared first, so an entry in the key replaces what was
				// there rather than adding to it.
				field_portA.setText("Port A");
				field_portB.setText("Port B");
				field_portC.setText("Port C");
				model.removeAllElements();
				// A key has exactly four dot-separated parts of octal digits. The first three are
				// ports written in octal, so "17" gives port 15. Any other part count, or a digit 8
				// or 9 or any other character, leaves the placeholders and an empty list, because
				// both were reset just above.
				String[] keyarray = txtOptionalKnockerKey.getText().trim().split("\\.");
				if(keyarray.length ==4 && txtOptionalKnockerKey.getText().trim().matches("[0-7.]*")) {
					field_portA.setText(Integer.toString(
							Integer.parseInt(keyarray[0],8)));
					field_portB.setText(Integer.toString(
							Integer.parseInt(keyarray[1],8)));
					field_portC.setText(Integer.toString(
							Integer.parseInt(keyarray[2],8)));
					// The fourth part is read as pairs of octal digits, so its length must be even
					// or the error marker shows. An empty fourth part adds no tasks and leaves the
					// marker as it was.
					int length = keyarray[3].length();
					if(length%2==0) {
						for(int i =0; i< length;i+=2) {
							String key =keyarray[3].substring(i, Math.min(length,i+2));
							// Each pair is turned into decimal, and its two decimal digits become
							// the port and the count. For example, "15" is 13, meaning port A, 3
							// times, "42" is 34, meaning port C, 4 times, and "03" is 3, read as 03,
							// meaning no port, 3 times.
							int intkey = Integer.parseInt(key, 8);
							// The first decimal digit picks the port: 1 is A, 2 is B, 3 is C. Any
							// other digit leaves the letter empty, and knocking then uses port 0
							// for that task.
							String preport = String.valueOf(intkey/10);
							String taskport = "";
							switch(preport) {
							case "1":
								taskport = "A";
								break;
							case "2":
								taskport = "B";
								break;
							case "3":
								taskport = "C";
								break;
							default:
								taskport = "";
								break;
							
							}
							String knock = String.valueOf(intkey%10);
							model.addElement( 
									new PortTask(taskport+knock,"Knock port "+taskport+" for "+knock+" times") );
							key_error.setVisible(false);
						}
					}
					else {
						key_error.setVisible(true);
					}
					
				}
				else {
					key_error.setVisible(true);
				}
				
				
			}
		});
		
		txtOptionalKnockerKey.addFocusListener(new FocusAdapter() {
			/**
			 * To actually get a disappearing placeholder string
			 * @param e when user clicks into the knocker key field
			 */
			@Override
			public void focusGained(FocusEvent e) {
				if (txtOptionalKnockerKey.getText().trim().equals("Optional Knocker Key") )
				{
					txtOptionalKnockerKey.setText("");
				}
			}
			/**
			 * To bring the placeholder string back if there's no input
			 * @param e when user leaves the knocker key field
			 */
			@Override
			public void focusLost(FocusEvent e) {
				if(txtOptionalKnockerKey.getText().trim().equals("")) txtOptionalKnockerKey.setText("Optional Knocker Key");
				
			}
		});
		txtOptionalKnockerKey.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				
			}
		});
		txtOptionalKnockerKey.setText("Optional Knocker Key");
		txtOptionalKnockerKey.setBounds(87, 44, 224, 20);
		frame.getContentPane().add(txtOptionalKnockerKey);
		txtOptionalKnockerKey.setColumns(10);
		
		JLabel lblKey = new JLabel("Key:");
		lblKey.setBounds(10, 48, 46, 14);
		frame.getContentPane().add(lblKey);
		
	}
	/**
	 * For IP address validation
	 * @param ipAddr -> the input of the field
	 * @return true or false, by using the regex to identify whether is valid or forbidden.
	 */
	public static boolean isValidIP(String ipAddr) {
		// This checks the shape only: four dot-separated groups of one to three digits. A host
		// name never passes, even though the focus check below accepts one that resolves.
		Pattern ptn = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
		Matcher mtch = ptn.matcher(ipAddr);
		return mtch.find();
	}
	/**
	 * a function to establish the connection
	 * @param host ->IP
	 * @param port -> for knocking
	 * @return true if the connection attempt failed, false if it succeeded.
	 */
	private static boolean available(String host, int port) {
		System.out.println("---Keyport" + port);
        Socket s = null;

        try {
            s = new Socket();
            // The connection attempt itself is the knock. It gives up after 2000 ms, and the
            // caller ignores whether it succeeded.
            s.connect(new InetSocketAddress(host, port), 2000);
            System.out.println("---Port " + port + " unchained");
            s.close();
        } catch (IOException | IllegalArgumentException e) {
        	System.out.println("---Port " + port + " unchained");
            return true;
        } finally {
            // This also runs after the explicit close on success. Closing a Socket that is already
            // closed has no effect.
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                	throw new RuntimeException("network error.", e);
                }
            }
        }
		return false;
    }
}
