/*
 * Tests a Swing window that turns a key or hand-made tasks into TCP connections to three ports. A
 * fresh window is built before each test, and its private components are reached through
 * reflection or by walking the content pane. All driving happens on the event dispatch thread,
 * through direct listener calls, doClick and posted actions. Results are read back from the text
 * fields, from the task labels in the list and from the visibility of the two "!" marks. The knock
 * tests open three loopback servers, click Knock and count each server's connections.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window's components as a user's keys and clicks do, on the event dispatch thread.
 * The tests open Swing windows, so they need a display (Xvfb).
 */
class MainWindowTest {
	/**
	 * Lets test lambdas throw checked exceptions, so onEdt can carry them back to JUnit.
	 */
	interface Step {
		void run() throws Throwable;
	}

	private MainWindow window;
	/**
	 * Read from the window's private field after construction, and disposed after each test so no
	 * windows pile up.
	 */
	private JFrame frame;

	@BeforeEach
	void build() throws Throwable {
		onEdt(() -> window = new MainWindow());
		frame = (JFrame) field("frame");
	}

	@AfterEach
	void dispose() throws Throwable {
		onEdt(frame::dispose);
	}

	@Test
	void addressMarkFollowsShapeOnKeysAndResolutionOnLeaving() throws Throwable {
		onEdt(() -> {
			JTextField ip = text("field_ip");
			JLabel mark = marks().get(1);
			// Key release checks only the address's shape, so a malformed partial address shows
			// the mark at once.
			ip.setText("10.0.x");
			key(ip, KeyEvent.KEY_RELEASED, 'x');
			assertTrue(mark.isVisible());
			ip.setText("10.0.0.1");
			key(ip, KeyEvent.KEY_RELEASED, '1');
			assertFalse(mark.isVisible());
			ip.setText("bad host");
			// Losing focus resolves the name, so a well-formed but unknown host also shows the
			// mark, while "localhost" clears it.
			focus(ip, FocusEvent.FOCUS_LOST);
			assertTrue(mark.isVisible());
			ip.setText("localhost");
			focus(ip, FocusEvent.FOCUS_LOST);
			assertFalse(mark.isVisible());
		});
	}

	@Test
	void keyFillsPortsAndTasks() throws Throwable {
		onEdt(() -> {
			// The key's parts are octal: 17, 21 and 23 fill ports 15, 17 and 19. The pairs in
			// "1542" read as 13 and 34: the tens digit picks port A or C, and the units digit
			// gives 3 or 4 times.
			enterKey("17.21.23.1542");
			assertEquals(List.of("15", "17", "19"), ports());
			assertEquals(List.of("Knock port A for 3 times", "Knock port C for 4 times"), labels());
			assertFalse(marks().get(0).isVisible());
			// "03" is 3, whose tens digit 0 names no port.
			enterKey("17.21.23.03");
			assertEquals(List.of("Knock port  for 3 times"), labels());
		});
	}

	@Test
	void badKeyShowsMarkAndListsNothing() throws Throwable {
		onEdt(() -> {
			enterKey("17.21.23");
			assertTrue(marks().get(0).isVisible());
			assertEquals(List.of("Port A", "Port B", "Port C"), ports());
			assertEquals(List.of(), labels());
			// A fourth part of odd length: the ports are read, but no task is listed.
			enterKey("17.21.23.1542");
			enterKey("17.21.23.154");
			assertTrue(marks().get(0).isVisible());
			assertEquals(List.of("15", "17", "19"), ports());
			assertEquals(List.of(), labels());
		});
	}

	@Test
	void portFieldsTakeDigitsOnlyAndKeepTheirPlaceholder() throws Throwable {
		onEdt(() -> {
			for (String name : List.of("A", "B", "C")) {
				JTextField port = text("field_port" + name);
				// Gaining focus clears the placeholder. The listeners are called directly, so the
				// '5' below never reaches the text, and losing focus with empty text restores
				// "Port " plus the name.
				focus(port, FocusEvent.FOCUS_GAINED);
				assertEquals("", port.getText());
				key(port, KeyEvent.KEY_PRESSED, 'x');
				assertFalse(port.isEditable());
				key(port, KeyEvent.KEY_PRESSED, '5');
				assertTrue(port.isEditable());
				focus(port, FocusEvent.FOCUS_LOST);
				assertEquals("Port " + name, port.getText());
			}
		});
	}

	@Test
	void plusAddsTaskAndMinusRemovesTheSelectedOnes() throws Throwable {
		onEdt(() -> {
			addTask("B", 3);
			assertEquals(List.of("Knock port B for 3 times"), labels());
			addTask("C", 4);
			addTask("A", 2);
			// With nothing selected, minus removes nothing, so all three tasks stay.
			button("-").doClick();
			assertEquals(3, labels().size());
			one(JList.class).setSelectedIndices(new int[] { 0, 2 });
			// Removing indices 0 and 2 takes out the B and A tasks and leaves the C task.
			button("-").doClick();
			assertEquals(List.of("Knock port C for 4 times"), labels());
		});
	}

	@Test
	void knockConnectsToEachTaskPortItsCountOfTimes() throws Throwable {
		// Port A's server should see two connections, B's none and C's three.
		assertEquals(List.of(2, 0, 3), knock("127.0.0.1", ports -> {
			fillPorts(ports);
			addTask("A", 2);
			addTask("C", 3);
		}));
	}

	@Test
	void knockConnectsNowhereWithoutAddressTasksOrAllPorts() throws Throwable {
		List<Integer> none = List.of(0, 0, 0);
		assertEquals(none, knock("127.0.0.1", ports -> fillPorts(ports)));
		assertEquals(none, knock("127.0.x.1", ports -> {
			fillPorts(ports);
			addTask("A", 2);
		}));
		// The task stays listed; port B is left at its placeholder.
		assertEquals(none, knock("127.0.0.1", ports -> {
			fillPorts(ports);
			text("field_portB").setText("Port B");
		}));
	}

	@Test
	void keyTaskWithoutPortStillLetsLaterTasksKnock() throws Throwable {
		// "54" is 44, whose first digit names no port; "15" is 13, port A three times.
		assertEquals(List.of(3, 0, 0), knock("127.0.0.1", ports -> enterKey(Integer.toOctalString(ports[0])
				+ "." + Integer.toOctalString(ports[1]) + "." + Integer.toOctalString(ports[2]) + ".5415")));
	}

	/** Opens three loopback servers, fills the window by setup, clicks Knock and counts each server's connections. */
	private List<Integer> knock(String address, ForPorts setup) throws Throwable {
		ServerSocket[] servers = new ServerSocket[3];
		int[] ports = new int[3];
		List<Integer> counts = new ArrayList<>(List.of(0, 0, 0));
		try {
			for (int i = 0; i < 3; i++) {
				// Port 0 asks for a free port on the loopback address, with a backlog of 50, so
				// the knock's connections queue until they are accepted.
				servers[i] = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				ports[i] = servers[i].getLocalPort();
			}
			onEdt(() -> {
				text("field_ip").setText(address);
				setup.fill(ports);
				button("Knock").doClick();
			});
			// Each server is drained until 200 ms pass with no new connection, so only connections
			// that arrive within that window are counted.
			for (int i = 0; i < 3; i++) {
				servers[i].setSoTimeout(200);
				try {
					while (true) {
						servers[i].accept().close();
						counts.set(i, counts.get(i) + 1);
					}
				} catch (SocketTimeoutException done) {
				}
			}
		} finally {
			// Runs even when setup or the click fails, closing whichever servers were opened.
			for (ServerSocket server : servers) {
				if (server != null) {
					server.close();
				}
			}
		}
		return counts;
	}

	interface ForPorts {
		void fill(int[] ports) throws Throwable;
	}

	private void fillPorts(int[] ports) throws Throwable {
		for (int i = 0; i < 3; i++) {
			// Server i goes to field A, B or C, so counts index 0..2 lines up with ports A..C.
			text("field_port" + "ABC".charAt(i)).setText(String.valueOf(ports[i]));
		}
	}

	private void addTask(String port, int times) throws Throwable {
		one(JComboBox.class).setSelectedItem(port);
		one(JSpinner.class).setValue(times);
		button("+").doClick();
	}

	private void enterKey(String key) throws Throwable {
		JTextField field = text("txtOptionalKnockerKey");
		field.setText(key);
		// Fires the field's action listeners as pressing Enter would.
		field.postActionEvent();
	}

	/** Hands a key event to the field's own key listeners, as its focus would. */
	private static void key(JTextField field, int id, char c) {
		// Calling the listeners directly, instead of dispatching the event, needs no focus or
		// visible window.
		KeyEvent event = new KeyEvent(field, id, System.currentTimeMillis(), 0, KeyEvent.getExtendedKeyCodeForChar(c), c);
		for (KeyListener listener : field.getKeyListeners()) {
			if (id == KeyEvent.KEY_PRESSED) {
				listener.keyPressed(event);
			} else {
				listener.keyReleased(event);
			}
		}
	}

	/** Hands a focus event to the field's own focus listeners; a window that isn't shown gets none. */
	private static void focus(JTextField field, int id) {
		FocusEvent event = new FocusEvent(field, id);
		for (FocusListener listener : field.getFocusListeners()) {
			if (id == FocusEvent.FOCUS_GAINED) {
				listener.focusGained(event);
			} else {
				listener.focusLost(event);
			}
		}
	}

	private List<String> ports() throws Throwable {
		return List.of(text("field_portA").getText(), text("field_portB").getText(), text("field_portC").getText());
	}

	private List<String> labels() {
		ListModel<?> model = one(JList.class).getModel();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < model.getSize(); i++) {
			// Throws ClassCastException if the model holds anything but MainWindow.PortTask.
			labels.add(((MainWindow.PortTask) model.getElementAt(i)).getLabel());
		}
		return labels;
	}

	/** The two red "!" labels in the order they are added: the key's, then the address's. */
	private List<JLabel> marks() {
		// Depends on the two marks being added in a fixed order; reordering them in the window
		// breaks the get(0) and get(1) calls.
		List<JLabel> marks = new ArrayList<>();
		for (JLabel label : all(JLabel.class, frame.getContentPane())) {
			if (label.getText().equals("!")) {
				marks.add(label);
			}
		}
		return marks;
	}

	private JButton button(String label) {
		// The search includes nested components, such as a spinner's arrow buttons, so the label
		// must single out the wanted button.
		for (JButton button : all(JButton.class, frame.getContentPane())) {
			if (button.getText().equals(label)) {
				return button;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private <T extends Component> T one(Class<T> type) {
		// Returns the first match in depth-first order, and throws IndexOutOfBoundsException when
		// there is none.
		return all(type, frame.getContentPane()).get(0);
	}

	/**
	 * Depth-first: a matching container is listed before its children, and the whole subtree is
	 * always searched.
	 */
	private static <T extends Component> List<T> all(Class<T> type, Container parent) {
		List<T> found = new ArrayList<>();
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all(type, (Container) child));
			}
		}
		return found;
	}

	private JTextField text(String name) throws Throwable {
		return (JTextField) field(name);
	}

	private Object field(String name) throws Throwable {
		// Goes by the private field's name, so renaming it in MainWindow fails here with
		// NoSuchFieldException.
		Field field = MainWindow.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(window);
	}

	private static void onEdt(Step step) throws Throwable {
		// The array lets the lambda record a failure. Rethrowing it on the test thread gives JUnit
		// the original assertion error instead of a wrapped one. Must be called off the event
		// dispatch thread, because invokeAndWait throws an Error when called from it.
		Throwable[] thrown = { null };
		EventQueue.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}
}
