/*
 * Stand-in for the Java Plug-in's JavaScript bridge of the browser that hosts the applet: no page
 * runs here, so eval writes the script the page would run to standard output, one line each.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String script) {
		System.out.println(script);
		return null;
	}
}
