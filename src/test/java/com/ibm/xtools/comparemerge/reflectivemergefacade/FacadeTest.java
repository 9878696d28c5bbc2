package com.ibm.xtools.comparemerge.reflectivemergefacade;

import static com.ibm.xtools.comparemerge.reflectivemergefacade.example.FacadeExample.await;
import static com.ibm.xtools.comparemerge.reflectivemergefacade.example.FacadeExample.call;
import static com.ibm.xtools.comparemerge.reflectivemergefacade.example.FacadeExample.display;
import static com.ibm.xtools.comparemerge.reflectivemergefacade.example.FacadeExample.getDefault;
import static com.ibm.xtools.comparemerge.reflectivemergefacade.example.FacadeExample.listener;
import static com.ibm.xtools.comparemerge.reflectivemergefacade.example.FacadeExample.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;

/**
 * One test for each job of the plug-in, then the rules that the jobs rest on, in the real host,
 * called by reflection as team tools call it. The tests that use a proxy begin behind the licence
 * check: the proxy is made without its constructor, after the plug-in's own construction was refused.
 */
public class FacadeTest {

	static final String INTERNAL = "com.ibm.xtools.comparemerge.reflectivemergefacade.internal.";

	static final String[] LABELS = { "Base", "Mine", "Theirs" };

	@TempDir
	File dir;

	final List<Object> events = new ArrayList<Object>();

	/**
	 * @return an instance of the named proxy class, made without its constructor
	 */
	static Object proxy(String className) throws Exception {
		Object facade = call(getDefault(), "createReflectiveMergeFacade");
		assertEquals(7, call(facade, "isSupportedFileType", "a.txt"));
		return new ObjenesisStd().newInstance(plugin().loadClass(INTERNAL + className));
	}

	File file(String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Presses the default button of every dialog that opens until an event arrives, and keeps the
	 * texts that the dialogs showed.
	 */
	static void answerDialogs(List<Object> events, StringBuilder texts) throws Exception {
		Object display = display();
		Runnable[] answer = new Runnable[1];
		answer[0] = () -> {
			try {
				for (Object shell : (Object[])call(display, "getShells")) {
					if ((Boolean)call(shell, "isVisible")) {
						texts(shell, texts);
						call(shell, "traverse", 4); // SWT.TRAVERSE_RETURN
					}
				}
				if (events.isEmpty()) {
					call(display, "timerExec", 100, answer[0]);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		call(display, "timerExec", 100, answer[0]);
	}

	static void texts(Object widget, StringBuilder out) throws Exception {
		for (Method m : widget.getClass().getMethods()) {
			if (m.getParameterCount() == 0 && m.getName().equals("getText")) {
				out.append(m.invoke(widget)).append('\n');
			} else if (m.getParameterCount() == 0 && m.getName().equals("getChildren")) {
				for (Object child : (Object[])m.invoke(widget)) {
					texts(child, out);
				}
			}
		}
	}

	@Test
	public void startsThePlugin() throws Exception {
		Object plugin = getDefault();
		assertEquals(plugin().getSymbolicName(), plugin.toString());
		assertTrue(call(plugin, "getMustSupportFileURL").toString().endsWith("/MustBeMergedInEclipse.config"));
		assertTrue(new File((String)call(plugin, "getInstallLocation"), "MustBeMergedInEclipse.config").isFile());
		Object facade = call(plugin, "createReflectiveMergeFacade");
		assertEquals(INTERNAL + "ReflectiveMergeFacadeStub", facade.getClass().getName());
		Field proxyClass = facade.getClass().getDeclaredField("proxyClass");
		proxyClass.setAccessible(true);
		assertEquals(INTERNAL + "MergeFacadeProxy", ((Class<?>)proxyClass.get(facade)).getName());
	}

	@Test
	public void refusedLicenceAnswers7() throws Exception {
		Object facade = call(getDefault(), "createReflectiveMergeFacade");
		File f = file("a.txt", "a");
		Object l = listener(events);
		assertEquals(7, call(facade, "isSupportedFileType", "a.txt"));
		assertEquals(7, call(facade, "mustSupportFileType", "a.emx"));
		assertEquals(7, call(facade, "visualCompare", "txt", f, f, f, LABELS, l));
		assertEquals(7, call(facade, "silentMerge", "txt", f, f, f, f, LABELS, l));
		assertEquals(7, call(facade, "visualMerge", "txt", f, f, f, f, LABELS, l));
		assertEquals(7, call(facade, "logicalOrClosureMergeProgress", "step"));
		assertEquals(7, call(facade, "logicalOrClosureMergeCompleted", 0));
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
			() -> plugin().loadClass(INTERNAL + "MergeFacadeProxy").getConstructor().newInstance());
		assertInstanceOf(IllegalStateException.class, e.getCause());
		assertEquals("License is missing", e.getCause().getMessage());
		assertTrue(events.isEmpty());
	}

	@Test
	public void isSupportedFileType() throws Exception {
		Object proxy = proxy("MergeFacadeProxy");
		assertEquals(0, call(proxy, "isSupportedFileType", "notes.txt"));
		assertEquals(1, call(proxy, "isSupportedFileType", "model.emx"));
	}

	@Test
	public void mustSupportFileTypeFromConfig() throws Exception {
		assertEquals(0, call(proxy("MergeFacadeProxy"), "mustSupportFileType", "Model.EMX"));
		// without the config, a file with the xtools2 token still answers 0
		Field url = plugin().loadClass(INTERNAL + "ReflectiveMergeFacadePlugin").getDeclaredField("mustSupportFileURL");
		Field list = plugin().loadClass(INTERNAL + "CompareMergeProxy").getDeclaredField("mustSupportFileTypes");
		url.setAccessible(true);
		list.setAccessible(true);
		Object config = url.get(null);
		url.set(null, null);
		list.set(null, null);
		try {
			assertEquals(0, call(proxy("MergeFacadeProxy"), "mustSupportFileType", file("t.xml", "<a xtools2_universal_type_manager/>").getPath()));
		} finally {
			url.set(null, config);
			list.set(null, null);
		}
	}

	@Test
	public void visualCompare() throws Exception {
		Object proxy = proxy("MergeFacadeProxy");
		assertEquals(0, call(proxy, "visualCompare", "txt", null, file("l.txt", "l"), file("r.txt", "r"), LABELS, listener(events)));
		await(events);
		assertEquals(List.of(Boolean.TRUE), events);
		// an ancestor with only the left and right labels
		File base = file("b.txt", "b");
		call(proxy("MergeFacadeProxy"), "visualCompare", "txt", base, base, base, new String[] { "Mine", "Theirs" }, listener(events));
		assertEquals(List.of(Boolean.TRUE, Boolean.TRUE), events);
	}

	void assertMerges(String operation, String left, String right, String expected) throws Exception {
		File merged = new File(dir, "m.txt");
		assertEquals(0, call(proxy("MergeFacadeProxy"), operation, "txt", file("b.txt", "base"), file("l.txt", left),
			file("r.txt", right), merged, LABELS, listener(events)));
		await(events);
		assertEquals(List.of(Boolean.TRUE), events);
		assertEquals(expected, read(merged));
	}

	@Test
	public void silentMerge() throws Exception {
		assertMerges("silentMerge", "base", "theirs", "theirs");
	}

	@Test
	public void visualMerge() throws Exception {
		assertMerges("visualMerge", "mine", "base", "mine");
	}

	String printed(Object proxy, String method, Object argument) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			assertEquals(0, call(proxy, method, argument));
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void logicalMergeProgressReachesTheTeamBundle() throws Exception {
		assertTrue(printed(proxy("MergeFacadeProxy"), "logicalOrClosureMergeProgress", "closure 2 of 5").contains("closure 2 of 5"));
	}

	@Test
	public void logicalMergeCompletedReachesTheTeamBundle() throws Exception {
		assertTrue(printed(proxy("MergeFacadeProxy"), "logicalOrClosureMergeCompleted", 3).contains("completed: 3"));
	}

	@Test
	public void debugTraceGoesToThePluginLog() throws Exception {
		File left = file("traced.txt", "l");
		call(proxy("MergeFacadeProxy"), "visualCompare", "txt", null, left, left, LABELS, listener(events));
		File log = new File(new File(System.getProperty("bundles")).getParentFile(), "osgi/instance/.metadata/.log");
		assertTrue(read(log).matches("(?s).*FACADE   T\\d+ +\\[[^]]+\\] doVisualCompare -- null, " + left + ".*"));
	}

	@Test
	public void testProxyAsksThroughDialogs() throws Exception {
		StringBuilder texts = new StringBuilder();
		answerDialogs(events, texts);
		File merged = new File(dir, "m.txt");
		assertEquals(0, call(proxy("TestProxy"), "visualMerge", "emx", null, new File("l"), new File("r"), merged, LABELS, listener(events)));
		await(events);
		assertEquals(List.of(Boolean.TRUE), events);
		assertTrue(texts.toString().contains("Merge: " + merged + "\n\nAncestor Label: Base\nLeft Label: Mine\nRight Label: Theirs"));
		assertTrue(texts.toString().contains("Send Notification for Visual Merge"));
	}

	@Nested
	class Rules {

		@Test
		public void mustSupportFileTypeBranchesAndCache() throws Exception {
			Object proxy = proxy("MergeFacadeProxy");
			assertEquals(4, call(proxy, "mustSupportFileType", (Object)null));
			assertEquals(1, call(proxy, "mustSupportFileType", "Main.java"));
			assertEquals(1, call(proxy, "mustSupportFileType", "app.properties"));
			assertEquals(1, call(proxy, "mustSupportFileType", "diagram.foo"));
			String token = "xtools2_universal_type_manager";
			assertEquals(1, call(proxy, "mustSupportFileType", file("late.emof", "<a>" + " ".repeat(1024) + token + "</a>").getPath()));
			assertEquals(0, call(proxy, "mustSupportFileType", file("t.xml", "<a " + token + "/>").getPath()));
			// decided per extension: the next .xml file is not read
			assertEquals(0, call(proxy, "mustSupportFileType", file("plain.xml", "<a/>").getPath()));
		}

		@Test
		public void isSupportedFileTypeUsesTheLastPathSegment() throws Exception {
			Object proxy = proxy("TestProxy");
			assertEquals(0, call(proxy, "isSupportedFileType", "/models/emx"));
			assertEquals(1, call(proxy, "isSupportedFileType", "emx/model.uml"));
			assertEquals(4, call(proxy, "isSupportedFileType", (Object)null));
		}

		@Test
		public void withTwoLabelsThereIsNoAncestorLabel() throws Exception {
			StringBuilder texts = new StringBuilder();
			answerDialogs(events, texts);
			call(proxy("TestProxy"), "visualCompare", "emx", null, new File("l"), new File("r"), new String[] { "Mine", "Theirs" }, listener(events));
			assertEquals(List.of(Boolean.TRUE), events);
			assertTrue(texts.toString().contains("Ancestor Label: null\nLeft Label: Mine\nRight Label: Theirs"));
		}

		@Test
		public void operationsAnswer4WithoutTheirArguments() throws Exception {
			Object proxy = proxy("MergeFacadeProxy");
			File f = file("a.txt", "a");
			File merged = new File(dir, "m.txt");
			assertEquals(4, call(proxy, "visualCompare", "txt", f, f, f, LABELS, null));
			for (String operation : new String[] { "silentMerge", "visualMerge" }) {
				assertEquals(4, call(proxy, operation, "txt", f, f, f, null, LABELS, listener(events)));
				assertEquals(4, call(proxy, operation, "txt", f, f, f, merged, LABELS, null));
			}
			assertTrue(events.isEmpty());
			assertFalse(merged.exists());
		}

		@Test
		public void onlyTheFirstCompletionReachesTheListener() throws Exception {
			Object proxy = proxy("MergeFacadeProxy");
			File f = file("a.txt", "a");
			call(proxy, "visualCompare", "txt", null, f, f, LABELS, listener(events));
			call(proxy, "operationCompleted", null, "late");
			assertEquals(List.of(Boolean.TRUE), events);
		}

		@Test
		public void conflictReachesTheListenerAsFalse() throws Exception {
			File merged = new File(dir, "m.txt");
			call(proxy("MergeFacadeProxy"), "silentMerge", "txt", file("b.txt", "base"), file("l.txt", "mine"),
				file("r.txt", "theirs"), merged, LABELS, listener(events));
			assertEquals(List.of(Boolean.FALSE), events);
			assertFalse(merged.exists());
		}

		@Test
		public void getAdapterAsksAnAdaptableListener() throws Exception {
			Object proxy = proxy("MergeFacadeProxy");
			assertNull(call(proxy, "getAdapter", List.class));
			call(proxy, "setSessionCloseListener", listener(events));
			assertSame(events, call(proxy, "getAdapter", List.class));
		}
	}
}
