package com.ibm.xtools.comparemerge.reflectivemergefacade.example;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Does the host's part for a team tool that calls the facade: boots Equinox with the bundles of
 * target/bundles, starts the plug-in, gets the facade by reflection and calls the method named on
 * the command line with the arguments that follow (file type, files with - for none, labels).
 * <p>
 * Usage: FacadeExample method [arguments...]
 */
public class FacadeExample {

	public static final String PLUGIN_ID = "com.ibm.xtools.comparemerge.reflectivemergefacade"; //$NON-NLS-1$

	private static Framework framework;

	private static Bundle plugin;

	/**
	 * Boots the framework once per JVM and starts the plug-in.
	 * 
	 * @return the plug-in's bundle
	 */
	public static synchronized Bundle plugin() throws Exception {
		if (plugin == null) {
			File bundles = new File(System.getProperty("bundles", "target/bundles")).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
			File area = new File(bundles.getParentFile(), "osgi"); //$NON-NLS-1$
			Map<String, String> props = new HashMap<String, String>();
			for (String name : new String[] { "configuration", "instance", "user" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				props.put("osgi." + name + ".area", new File(area, name).toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			props.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
			framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
			framework.start();
			BundleContext context = framework.getBundleContext();
			for (File file : bundles.listFiles()) {
				if (!file.getName().startsWith("org.eclipse.osgi-")) { //$NON-NLS-1$
					context.installBundle("reference:" + file.toURI()); //$NON-NLS-1$
				}
			}
			framework.adapt(FrameworkWiring.class).resolveBundles(null);
			for (String name : new String[] { "org.eclipse.equinox.common", "org.apache.felix.scr", //$NON-NLS-1$ //$NON-NLS-2$
				"org.eclipse.equinox.event", "org.eclipse.core.runtime", PLUGIN_ID }) { //$NON-NLS-1$ //$NON-NLS-2$
				for (Bundle bundle : context.getBundles()) {
					if (name.equals(bundle.getSymbolicName())) {
						bundle.start();
						if (name.equals(PLUGIN_ID)) {
							plugin = bundle;
						}
					}
				}
			}
		}
		return plugin;
	}

	/**
	 * Calls the public method of that name and argument count, static when target is a Class.
	 */
	public static Object call(Object target, String name, Object... args) throws Exception {
		boolean isStatic = target instanceof Class;
		for (Method m : (isStatic ? (Class<?>)target : target.getClass()).getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(isStatic ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * @return the plug-in's ReflectiveMergeFacadePlugin.getDefault()
	 */
	public static Object getDefault() throws Exception {
		return call(plugin().loadClass(PLUGIN_ID + ".internal.ReflectiveMergeFacadePlugin"), "getDefault"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return SWT's default display, made on first use: the calling thread becomes the UI thread
	 */
	public static Object display() throws Exception {
		return call(plugin().loadClass("org.eclipse.swt.widgets.Display"), "getDefault"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A DisposeListener that adds the data of each event to events. It is also IAdaptable, and
	 * answers getAdapter with events.
	 */
	public static Object listener(List<Object> events) throws Exception {
		ClassLoader loader = plugin().adapt(BundleWiring.class).getClassLoader();
		Class<?>[] types = { loader.loadClass("org.eclipse.swt.events.DisposeListener"), //$NON-NLS-1$
			loader.loadClass("org.eclipse.core.runtime.IAdaptable") }; //$NON-NLS-1$
		return Proxy.newProxyInstance(loader, types, (proxy, method, args) -> {
			switch (method.getName()) {
			case "widgetDisposed": //$NON-NLS-1$
				events.add(args[0].getClass().getField("data").get(args[0])); //$NON-NLS-1$
				return null;
			case "getAdapter": //$NON-NLS-1$
				return events;
			case "equals": //$NON-NLS-1$
				return proxy == args[0];
			case "hashCode": //$NON-NLS-1$
				return System.identityHashCode(proxy);
			default:
				return "listener"; //$NON-NLS-1$
			}
		});
	}

	/**
	 * Pumps the display until an event has arrived, for 30 seconds at most.
	 */
	public static void await(List<Object> events) throws Exception {
		Object display = display();
		long end = System.currentTimeMillis() + 30000;
		while (events.isEmpty() && System.currentTimeMillis() < end) {
			if (!(Boolean)call(display, "readAndDispatch")) { //$NON-NLS-1$
				Thread.sleep(10);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			Object plugin = getDefault();
			System.out.println("getDefault(): " + plugin); //$NON-NLS-1$
			System.out.println("config: " + call(plugin, "getMustSupportFileURL")); //$NON-NLS-1$ //$NON-NLS-2$
			Object facade = call(plugin, "createReflectiveMergeFacade"); //$NON-NLS-1$
			Method method = null;
			for (Method m : facade.getClass().getMethods()) {
				if (m.getName().equals(args[0])) {
					method = m;
				}
			}
			List<Object> events = new ArrayList<Object>();
			Object[] values = new Object[method.getParameterCount()];
			int next = 1;
			for (int i = 0; i < values.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				if (type == String[].class) {
					values[i] = Arrays.copyOfRange(args, next, args.length);
				} else if (type == File.class) {
					values[i] = "-".equals(args[next]) ? null : new File(args[next]); //$NON-NLS-1$
					next++;
				} else if (type == int.class) {
					values[i] = Integer.valueOf(args[next++]);
				} else if (type == String.class) {
					values[i] = args[next++];
				} else {
					display();
					values[i] = listener(events);
				}
			}
			Object result = method.invoke(facade, values);
			System.out.println(args[0] + " answered " + result); //$NON-NLS-1$
			if (Integer.valueOf(0).equals(result) && values.length > 0 && values[values.length - 1] instanceof Proxy) {
				await(events);
			}
			for (Object data : events) {
				System.out.println("event data: " + data); //$NON-NLS-1$
			}
		} finally {
			if (framework != null) {
				framework.stop();
				framework.waitForStop(10000);
			}
		}
	}
}
