/*
 * Embeds a JavaFX WebView in a Swing frame and gives a caller thread blocking operations: load,
 * click, scroll, history moves, script evaluation and screenshots. Each operation posts work to
 * the FX application thread with Platform.runLater and parks the caller on a Waiter latch or a
 * Task result until that work, a page load or a scroll poll ends. FX listeners touch the Swing
 * widgets only through SwingUtilities.invokeLater, mirroring the page's title, status text,
 * location and progress. The first instance installs a JVM-wide URL stream handler factory whose
 * http and https handlers carry that instance's timeouts and can record network traffic.
 */
package com.lorreren.browser;

import com.lorreren.browser.listener.LoadFinishListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LorrerenBrowser extends JFrame {
	private static final Logger LOG = LoggerFactory.getLogger(LorrerenBrowser.class);

	/**
	 * Constructing a JFXPanel starts the JavaFX runtime, and this initializer runs before the
	 * constructor body, so the Platform.runLater call in createScene has a running FX thread.
	 */
	private final JFXPanel jfxPanel = new JFXPanel(); // for fx components
	/**
	 * Assigned on the FX thread inside createScene; the constructor waits on a latch for that, so
	 * later methods see it set unless the 30-second wait ran out first.
	 */
	private WebEngine engine; // for fx components

	private final JPanel panel = new JPanel(new BorderLayout()); // for swing
																	// components
	private final JLabel lblStatus = new JLabel();
	private final JButton btnGo = new JButton("Go");
	private final JTextField txtURL = new JTextField();
	private final JProgressBar progressBar = new JProgressBar();

	private int connectTimeout;
	private int readTimeout;
	/**
	 * The limit in milliseconds that runScript waits for each script result; the builder's default
	 * of Integer.MAX_VALUE is roughly 24 days.
	 */
	private int javascriptTimeout;

	/**
	 * Static because URL.setURLStreamHandlerFactory can be called only once per JVM, so only the
	 * first instance's connect and read timeouts reach the handlers.
	 */
	private static LorrerenURLStreamHandlerFactory factory; // for jdk http
															// protocol

	private static final Object LOCK = new Object();

	/**
	 * Unset network timeouts stay -1 and are passed to the factory unchanged.
	 */
	public static class LorrerenBrowserBuilder {
		private int connectTimeout = -1;
		private int readTimeout = -1;
		private int javascriptTimeout = Integer.MAX_VALUE;

		public LorrerenBrowserBuilder setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public LorrerenBrowserBuilder setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
			return this;
		}

		public LorrerenBrowserBuilder setJavascriptTimeout(int javascriptTimeout) {
			this.javascriptTimeout = javascriptTimeout;
			return this;
		}

		/**
		 * Blocks until the FX scene exists or 30 seconds pass, so calling it on the FX application
		 * thread stalls, because the scene runnable cannot run until this call returns.
		 */
		public LorrerenBrowser build() throws Exception {
			return new LorrerenBrowser(connectTimeout, readTimeout, javascriptTimeout);
		}
	}

	private LorrerenBrowser(int connectTimeout, int readTimeout, int javascriptTimeout) throws Exception {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.javascriptTimeout = javascriptTimeout;

		// The check and the install happen under one lock so concurrent constructors install the
		// factory once; a second setURLStreamHandlerFactory call throws an Error.
		synchronized (LOCK) {
			if (factory == null) {
				// WebEngine's own HTTP/2 client bypasses java.net.URL's handlers
				System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
				factory = new LorrerenURLStreamHandlerFactory().setConnectTimeout(connectTimeout)
						.setReadTimeout(readTimeout);
				URL.setURLStreamHandlerFactory(factory);
				// a browser built after the last one's shutdown() still needs the FX thread
				Platform.setImplicitExit(false);
			}
		}

		initComponents();
	}

	private void initComponents() throws Exception {
		// The scene and engine are built first, so the engine is set before the listeners below
		// can call loadURL.
		createScene();

		// Enter in the field and the Go button both load the field's text, blocking the Swing
		// event thread until the load is done or 30 seconds pass.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					loadURL(txtURL.getText());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};

		btnGo.addActionListener(al);
		txtURL.addActionListener(al);

		progressBar.setPreferredSize(new Dimension(150, 18));
		progressBar.setStringPainted(true);

		JPanel topBar = new JPanel(new BorderLayout(5, 0));
		topBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		topBar.add(txtURL, BorderLayout.CENTER);
		topBar.add(btnGo, BorderLayout.EAST);

		JPanel statusBar = new JPanel(new BorderLayout(5, 0));
		statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		statusBar.add(lblStatus, BorderLayout.CENTER);
		statusBar.add(progressBar, BorderLayout.EAST);

		panel.add(topBar, BorderLayout.NORTH);
		panel.add(jfxPanel, BorderLayout.CENTER);
		panel.add(statusBar, BorderLayout.SOUTH);

		getContentPane().add(panel);

		// set component size, so that it can pack the whole window.
		this.setPreferredSize(new Dimension(1330, 1024));

		// Closing the window disposes only this frame; the FX runtime keeps running because
		// implicit exit is turned off.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		pack();
	}

	/**
	 * WebView must be created on the FX thread, so it is built there while the calling thread
	 * waits on the latch, for up to 30 seconds.
	 */
	private void createScene() throws Exception {
		Waiter waiter = new Waiter();

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				WebView view = new WebView();

				engine = view.getEngine();
				engine.setUserAgent(
						"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36");

				// add a listener to title changes
				engine.titleProperty().addListener(new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observable, String oldValue,
							final String newValue) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setTitle(newValue);
							}
						});
					}
				});

				// add a listener to status changes
				engine.setOnStatusChanged(new EventHandler<WebEvent<String>>() {
					@Override
					public void handle(final WebEvent<String> event) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								lblStatus.setText(event.getData());
							}
						});
					}
				});

				engine.locationProperty().addListener(new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> ov, String oldValue,
							final String newValue) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								txtURL.setText(newValue);
							}
						});
					}
				});

				// add progress bar
				engine.getLoadWorker().workDoneProperty().addListener(new ChangeListener<Number>() {
					public void changed(ObservableValue<? extends Number> observableValue, Number oldValue,
							final Number newValue) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								progressBar.setValue(newValue.intValue());
							}
						});
					}
				});

				// the engine sets the exception before the FAILED state: read it once the state is FAILED
				engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
					@Override
					public void changed(ObservableValue<? extends Worker.State> o, Worker.State old, Worker.State state) {
						// The exception is read here on the FX thread, so the Swing runnable only
						// uses the captured value; every state other than FAILED is ignored.
						final Throwable value = engine.getLoadWorker().getException();
						if (engine.getLoadWorker().getState() == Worker.State.FAILED) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									if (value != null) {
										LOG.error(engine.getLocation() + "=> " + value.getMessage());
									} else {
										LOG.error(engine.getLocation() + "=> Unexpected error.");
									}
								}
							});
						}
					}
				});

				jfxPanel.setScene(new Scene(view));

				// Runs after every listener is attached, so no caller can start a load before they
				// are in place.
				waiter.finish();
			}
		});

		waiter.waitForIt();
	}

	/**
	 * The finally block makes sure the wait and the listener removal happen even if runLater
	 * throws. The wait ends when the listener finishes the waiter or after 30 seconds.
	 */
	public void loadURL(final String str) throws InterruptedException {
		final Waiter waiter = new Waiter();
		final LoadFinishListener loadFinishListener = new LoadFinishListener(engine, waiter, javascriptTimeout);

		try {
			Platform.runLater(new Runnable() {
				public void run() {
					String tmp = toURL(str);

					if (tmp == null) {
						tmp = toURL("http://" + str);
					}

					// Attached before engine.load on the same FX task, so no state change of this
					// load is missed.
					engine.getLoadWorker().stateProperty().addListener(loadFinishListener);
					engine.load(tmp);
				}
			});
		} finally {
			waiter.waitForIt();

			Platform.runLater(new Runnable() {
				public void run() {
					engine.getLoadWorker().stateProperty().removeListener(loadFinishListener);
				}
			});
		}
	}

	private static String toURL(String str) {
		try {
			// Let URL do the work of making this a URL.
			// If this succeeds then the URL has a protocol specified.
			// Otherwise an exception is thrown
			return new URL(str).toExternalForm();
		} catch (MalformedURLException exception) {
			// no protocol specified
			return null;
		}
	}

	// escapes text for use inside a single-quoted JavaScript string literal
	private static String jsEscape(String str) {
		if (str == null) {
			return null;
		}
		// Backslashes are doubled first; doing it later would also double the backslashes the
		// quote step adds. Example: it's becomes it\'s.
		return str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Serializes the live DOM, including changes made by scripts, and returns it as a String.
	 */
	public String html() throws Exception {
		return (String) runScript("document.documentElement.outerHTML");
	}

	/**
	 * Paints the Swing panel at its current size into an RGB image; a zero-size panel makes the
	 * BufferedImage constructor throw an unchecked IllegalArgumentException.
	 */
	public void screenshot(File file, String formatName) throws InterruptedException {
		BufferedImage bi = null;
		Graphics graphics = null;

		try {
			bi = new BufferedImage(jfxPanel.getWidth(), jfxPanel.getHeight(), BufferedImage.TYPE_INT_RGB);
			graphics = bi.createGraphics();
			jfxPanel.paint(graphics);
			// Example: "png" becomes "PNG"; if no writer matches, ImageIO.write returns false and
			// nothing is logged.
			ImageIO.write(bi, formatName.toUpperCase(), file);

		} catch (IOException e) {
			LOG.error("screenshot error(" + url() + "): ", e);
		} finally {
			if (graphics != null) {
				graphics.dispose();
			}
			if (bi != null) {
				bi.flush();
			}
		}
	}

	/**
	 * Polls window.scrollY every 200 ms on a separate thread until it equals the reachable target,
	 * while the caller waits up to 30 seconds.
	 */
	public void scrollTo(final int x, final int y) throws Exception {
		final Waiter waiter = new Waiter();
		Task<Object> task;
		try {
			// Example: scrollHeight 3000, clientHeight 1000 and y 5000 give a target of 2000,
			// which the poll can actually reach.
			final int targetY = reachableY(y);
			runScript("window.scrollTo(" + x + "," + y + ")");

			task = new Task<Object>() {
				@Override
				protected Object call() throws Exception {
					int currentY = -1;

					// poll until the page reports the target scroll position
					while (currentY != targetY) {
						Thread.sleep(200);
						currentY = (int) runScript("window.scrollY");
					}

					return null;
				}

				@Override
				protected void done() {
					waiter.finish();
				}
			};

			new Thread(task).start();
		} finally {
			waiter.waitForIt();
		}
		// After a 30-second timeout the poll may still be running, so get() is called only once it
		// has ended, rethrowing its failure wrapped in an ExecutionException.
		if (task.isDone()) {
			task.get(); // throws the poll's failure
		}
	}

	/**
	 * Waits only until scrollY first moves away from where it started or already sits at the
	 * clamped bottom, not until scrolling settles.
	 */
	public void scrollToBottom() throws Exception {
		final Waiter waiter = new Waiter();
		Task<Object> task;
		try {
			final int CURRENT_Y = (int) runScript("window.scrollY");
			final int SCROLLABLE_HEIGHT = (int) runScript("document.body.scrollHeight");
			final int BOTTOM_Y = reachableY(SCROLLABLE_HEIGHT);
			runScript("window.scrollTo(0," + SCROLLABLE_HEIGHT + ")");

			task = new Task<Object>() {

				@Override
				protected Object call() throws Exception {
					// Example: start 0 and bottom 2000: the loop exits as soon as scrollY reads
					// anything other than 0.
					int y = CURRENT_Y;
					// a page already at its bottom does not move
					while (y == CURRENT_Y && y != BOTTOM_Y) {
						Thread.sleep(200);
						y = (int) runScript("window.scrollY");
					}

					return null;
				}

				@Override
				protected void done() {
					waiter.finish();
				}
			};

			new Thread(task).start();
		} finally {
			waiter.waitForIt();
		}
		if (task.isDone()) {
			task.get(); // throws the poll's failure
		}
	}

	// the position that window.scrollTo reaches for y: the page clamps it to its scrollable range
	private int reachableY(int y) throws Exception {
		return (int) runScript("Math.max(0, Math.min(" + y
				+ ", document.scrollingElement.scrollHeight - document.scrollingElement.clientHeight))");
	}

	public int scrollableHieght() throws Exception {
		return (int) runScript("document.body.scrollHeight");
	}

	/**
	 * FX tasks run in posting order, so the listener is attached before runScript's task performs
	 * the click, and a load that the click starts is seen.
	 */
	public void click(String cssQuery) throws Exception {
		final Waiter waiter = new Waiter();
		final LoadFinishListener loadFinishListener = new LoadFinishListener(engine, waiter, javascriptTimeout);

		try {
			Platform.runLater(new Runnable() {
				public void run() {
					engine.getLoadWorker().stateProperty().addListener(loadFinishListener);
				}
			});

			// If no element matches, querySelector yields null and the script fails; executeScript
			// throws a JSException, which reaches the caller wrapped in an ExecutionException.
			runScript("document.querySelector('" + jsEscape(cssQuery) + "').click()");

		} finally {
			waiter.waitForIt();
			Platform.runLater(new Runnable() {
				public void run() {
					engine.getLoadWorker().stateProperty().removeListener(loadFinishListener);
				}
			});

		}
	}

	/**
	 * Returns null when no element matches.
	 */
	public Object find(String cssQuery) throws Exception {
		return runScript("document.querySelector('" + jsEscape(cssQuery) + "')");
	}

	/**
	 * Sets the DOM property directly; no input or change event is dispatched.
	 */
	public void value(String cssQuery, String value) throws Exception {
		runScript("document.querySelector('" + jsEscape(cssQuery) + "').value='" + jsEscape(value) + "'");
	}

	/**
	 * The offset goes straight to history.go, so a negative value moves back and a positive one
	 * forward. Example: at index 2 an offset of -3 gives -1, so nothing loads and the waiter is
	 * released at once.
	 */
	public void back(final int offset) throws InterruptedException {

		final Waiter waiter = new Waiter();
		final LoadFinishListener loadFinishListener = new LoadFinishListener(engine, waiter, javascriptTimeout);

		try {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					int currentIdx = engine.getHistory().getCurrentIndex();
					if (currentIdx + offset >= 0) {
						engine.getLoadWorker().stateProperty().addListener(loadFinishListener);
						engine.getHistory().go(offset);
					} else {
						waiter.finish(); // no load starts
					}
				}
			});
		} finally {
			waiter.waitForIt();
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					engine.getLoadWorker().stateProperty().removeListener(loadFinishListener);
				}
			});
		}
	}

	/**
	 * Script work must run on the FX thread, so calling this from that thread blocks until the
	 * timeout. A null or empty script returns null without touching the engine; a timeout throws
	 * TimeoutException.
	 */
	private Object runScript(final String script) throws Exception {
		Object value = null;
		if (script != null && !script.isEmpty()) {
			Task<Object> scriptTask = new Task<Object>() {
				@Override
				protected Object call() throws Exception {
					return engine.executeScript(script);
				}
			};

			Platform.runLater(scriptTask);
			value = scriptTask.get(javascriptTimeout, TimeUnit.MILLISECONDS);
		}
		return value;
	}

	/**
	 * Reads the address field, which the location listener updates later on the Swing thread, so
	 * it can lag just after a navigation.
	 */
	public String url() {
		return txtURL.getText();
	}

	/**
	 * WINDOW_CLOSING lets window listeners run before dispose; the FX runtime and the shared
	 * factory stay alive for browsers built later.
	 */
	public void shutdown() {
		this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		dispose();
	}

	/**
	 * Recording is shared by every browser in the JVM because they all use one factory.
	 */
	public void traceNetwork() {
		factory.traceNetwork();
	}

	/**
	 * Returns what was recorded and turns recording off; the result is null if traceNetwork has
	 * not been called since the last call.
	 */
	public Map<String, Map<String, String>> networkAndClean() {
		return factory.networkAndClean();
	}
}
