/*
 * Tests drive the frame end to end on a real display, capturing System.out so they can check what
 * it prints. A whiteboard server runs as a child JVM on the test classpath, and a reader thread
 * copies its output into whiteboardOutput, which waitForWhiteboard polls. Helpers find buttons and
 * the text area by walking the component tree and act on them on the event thread, while file
 * choosers are answered from the test thread. tearDown restores System.out, kills the child and
 * disposes every window, so the next test finds no stale windows.
 */
package telrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the real frame under a display, with the whiteboard stand-in in a child process. */
public class NewJFrameTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Kept so tearDown can put back the real stream that setUp replaces.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * Collects everything printed; tests search it for messages and count repeats.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * A StringBuffer because the reader thread appends while the test thread reads.
	 */
	private final StringBuffer whiteboardOutput = new StringBuffer();
	/**
	 * Null until a test starts the server; tearDown checks for that.
	 */
	private Process whiteboard;
	private NewJFrame frame;

	@Before
	public void setUp() throws Exception {
		System.setOut(new PrintStream(console, true));
		// invokeAndWait builds the frame on the event thread and assigns it before any test body
		// runs.
		SwingUtilities.invokeAndWait(() -> frame = new NewJFrame());
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(stdout);
		if (whiteboard != null) {
			// Waiting for the exit means the server is gone before the next test starts one.
			whiteboard.destroyForcibly().waitFor();
		}
		// Includes windows opened by main and the extra frame in destroyLeavesTheWhiteboard.
		for (Window w : Window.getWindows()) {
			SwingUtilities.invokeAndWait(w::dispose);
		}
	}

	@Test
	public void startConnectsRegistersAndShowsWindow() throws Exception {
		// No server is started at this loopback address, so the child is expected to print the
		// failure and exit with 1.
		Process noWhiteboard = java("telrato.NewJFrame", "127.0.0.2");
		// readAllBytes blocks until the child closes its output, which covers stderr too through
		// redirectErrorStream.
		String said = new String(noWhiteboard.getInputStream().readAllBytes());
		assertTrue(noWhiteboard.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, noWhiteboard.exitValue());
		assertEquals("Could not connect to the Server on 127.0.0.2 on port 10000. Exit.", said.trim());

		// Port 10000 because main gets no arguments and the expected message shows it connects
		// there.
		startWhiteboard(10000);
		NewJFrame.main(new String[0]);
		// main makes its own frame, so it is found by title rather than through the frame field.
		waitFor(() -> showing(c -> c instanceof Frame && ((Frame) c).getTitle().equals("FML-APML / BML")) != null);
		assertTrue(console.toString().contains("Ready to send messages..."));
		waitForWhiteboard(".RealtimePlayer.Command\n");
		assertTrue(whiteboardOutput.toString().matches("(?s).*Module SimpleBMLSender connected\n.*"
				+ "registered type \\w+\\.Data\\.BML\n.*registered type \\w+\\.Data\\.FML\n.*"));
	}

	@Test
	public void openBmlAndFmlRewritesTheDtdPath() throws Exception {
		NewJFrame.greta_path = folder.getRoot().getPath();
		// Input has CRLF and no final newline; the expected text shows lines rejoined with \n, a
		// trailing \n, and the DTD path prefixed with the folder name.
		File bml = write("bml/in.xml", "<!DOCTYPE bml SYSTEM \"bml.dtd\">\r\n<bml/>");
		File fml = write("fml/in.xml", "<!DOCTYPE fml-apml SYSTEM \"fml-apml.dtd\">\n<fml-apml/>\n");
		setText("before");

		// A null choice cancels, which must leave the text unchanged.
		answerDialog("Open BML", bml.getParentFile(), null);
		assertEquals("before", text());
		answerDialog("Open BML", bml.getParentFile(), bml);
		assertEquals("<!DOCTYPE bml SYSTEM \"bml/bml.dtd\">\n<bml/>\n", text());
		answerDialog("Open FML", fml.getParentFile(), fml);
		assertEquals("<!DOCTYPE fml-apml SYSTEM \"fml/fml-apml.dtd\">\n<fml-apml/>\n", text());

		// Missing files leave the last opened text in place and print one failure each.
		answerDialog("Open BML", bml.getParentFile(), new File(bml.getParentFile(), "missing.xml"));
		answerDialog("Open FML", fml.getParentFile(), new File(fml.getParentFile(), "missing.xml"));
		assertEquals("<!DOCTYPE fml-apml SYSTEM \"fml/fml-apml.dtd\">\n<fml-apml/>\n", text());
		// The -1 limit keeps trailing empty parts, so parts minus one counts matches even at the
		// end: "xAyA" split on "A" gives three parts, hence two.
		assertEquals(2, console.toString().split("I could not read the file...", -1).length - 1);
	}

	@Test
	public void saveAsBmlAndFmlWritesTheTextExactly() throws Exception {
		NewJFrame.greta_path = folder.getRoot().getPath();
		File bml = new File(folder.newFolder("bml"), "out.xml");
		File fml = new File(folder.newFolder("fml"), "out.xml");
		setText("<bml>\n\t\"bml.dtd\"\n</bml>");

		answerDialog("Save as BML", bml.getParentFile(), bml);
		answerDialog("Save as FML", fml.getParentFile(), fml);
		assertEquals(text(), Files.readString(bml.toPath()));
		assertEquals(text(), Files.readString(fml.toPath()));

		// The parent of each path is the file saved above, not a folder, so both saves must fail.
		answerDialog("Save as BML", bml.getParentFile(), new File(bml, "out.xml"));
		answerDialog("Save as FML", fml.getParentFile(), new File(fml, "out.xml"));
		assertEquals(2, console.toString().split("I could not save the file...", -1).length - 1);
	}

	@Test
	public void fileFilterTakesFoldersAndXmlInAnyCase() throws Exception {
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("xml");
		assertTrue(filter.accept(write("a.xml", "")));
		assertTrue(filter.accept(write("b.XML", "")));
		// Accepted despite the .txt name because directories always pass.
		assertTrue(filter.accept(folder.newFolder("c.txt")));
		assertFalse(filter.accept(write("d.txt", "")));
		// No dot, so lastIndexOf gives -1 and the name is rejected.
		assertFalse(filter.accept(write("xml", "")));
	}

	@Test
	public void examplesFillTheTextArea() throws Exception {
		String header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!DOCTYPE bml SYSTEM \"bml/bml.dtd\">\n<bml>\n";
		click("infinite expression");
		assertTrue(text().startsWith(header) && text().endsWith("</bml>\n"));
		assertTrue(text().contains("end=\"infinite\"") && text().contains("faceexp=anger"));
		click("intensity");
		assertTrue(text().startsWith(header) && text().endsWith("</bml>\n"));
		assertTrue(text().contains("id=\"ex4\"") && text().contains("<intensity>0.9</intensity>"));
	}

	@Test
	public void sendAsFmlAndBmlPostsTheText() throws Exception {
		connect();
		setText("<fml-apml>\n  two lines\n</fml-apml>");
		click("Send as FML");
		// The server prints the type line and then the content, so this waits for the exact text
		// delivered.
		waitForWhiteboard(".Data.FML\n" + text());
		setText("<bml>\n</bml>\n");
		click("Send as BML");
		waitForWhiteboard(".Data.BML\n" + text());
		assertTrue(whiteboardOutput.toString().contains("Posted from SimpleBMLSender to "));
		String posted = "Message posted at:\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\n";
		// Needs an FML post line followed by a BML one, each with an HH:mm:ss.SSS time, at the end
		// of the console.
		assertTrue(console.toString().matches("(?s).*\\.Data\\.FML" + posted + "\\w+\\.Data\\.BML" + posted));

		// With the server gone, the next post has to fail and print the failure.
		whiteboard.destroyForcibly().waitFor();
		click("Send as BML");
		assertTrue(console.toString().endsWith(".Data.BMLI could not post message...\n"));
	}

	@Test
	public void clearSendsTheDeleteCommandAndEmptiesText() throws Exception {
		connect();
		setText("<bml/>");
		click("Clear");
		waitForWhiteboard(".RealtimePlayer.Command\nDELETEDIFF 0 99999\n");
		assertEquals("", text());
	}

	@Test
	public void destroyLeavesTheWhiteboard() throws Exception {
		// A frame that never connected must still be destroyable without throwing.
		new NewJFrame().destroy();
		connect();
		frame.destroy();
		waitForWhiteboard("Module SimpleBMLSender left");
	}

	private void connect() throws Exception {
		int port;
		// Port 0 asks the system for a free port, which is released again for the child to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		startWhiteboard(port);
		frame.connect("localhost", port);
	}

	private void startWhiteboard(int port) throws Exception {
		whiteboard = java("com.cmlabs.air.Whiteboard", String.valueOf(port));
		BufferedReader lines = new BufferedReader(new InputStreamReader(whiteboard.getInputStream()));
		// The thread ends when the child's output closes.
		new Thread(() -> lines.lines().forEach(line -> whiteboardOutput.append(line).append('\n'))).start();
		// Waiting for the listening line keeps connect from running before the server accepts.
		waitForWhiteboard("listening on port " + port);
	}

	private Process java(String mainClass, String argument) throws Exception {
		// Same JVM and classpath, so the child can load the test-classpath classes.
		String java = System.getProperty("java.home") + "/bin/java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass, argument)
				.redirectErrorStream(true).start();
	}

	/** Clicks the menu item by its text, then answers the file dialog that it opens. */
	private void answerDialog(String item, File startFolder, File choice) throws Exception {
		// The click goes through invokeLater because a modal chooser keeps doClick from returning
		// until it closes; the latch records when the handler has finished.
		CountDownLatch handled = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			button(item).doClick();
			handled.countDown();
		});
		JFileChooser[] chooser = new JFileChooser[1];
		// The one-element array lets the lambda hand back the chooser it found.
		waitFor(() -> (chooser[0] = (JFileChooser) showing(c -> c instanceof JFileChooser)) != null);
		SwingUtilities.invokeAndWait(() -> {
			// Checks the folder the dialog opened in before answering it.
			assertEquals(startFolder.getAbsoluteFile(), chooser[0].getCurrentDirectory().getAbsoluteFile());
			if (choice == null) {
				chooser[0].cancelSelection();
			} else {
				chooser[0].setSelectedFile(choice);
				chooser[0].approveSelection();
			}
		});
		assertTrue(handled.await(15, TimeUnit.SECONDS));
	}

	/** The first component of a showing window that is what is asked. */
	private static Component showing(Predicate<Component> asked) {
		for (Window w : Window.getWindows()) {
			// Windows that are not showing, such as disposed ones, are skipped.
			Component found = w.isShowing() ? find(w, asked) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first component below c, menus included, that is what is asked. */
	private static Component find(Component c, Predicate<Component> asked) {
		if (asked.test(c)) {
			return c;
		}
		// Menu items live in the menu's popup, not among its children, so getMenuComponents is
		// needed to reach them.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			Component found = find(child, asked);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private AbstractButton button(String text) {
		return (AbstractButton) find(frame, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	private void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(text).doClick());
	}

	private JTextArea textArea() {
		return (JTextArea) find(frame, c -> c instanceof JTextArea);
	}

	private String text() {
		return textArea().getText();
	}

	private void setText(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> textArea().setText(text));
	}

	private File write(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	private void waitForWhiteboard(String text) throws Exception {
		waitFor(() -> whiteboardOutput.toString().contains(text));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms and fails with "timed out" after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
