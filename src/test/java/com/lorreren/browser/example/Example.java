/*
 * Command-line example: it builds a browser with 10 s timeouts, traces network traffic, loads the
 * URL given as the first argument, and prints the URL, title, HTML length and each traced URL with
 * its status line. With a second argument, it saves a screenshot before shutting down.
 */
package com.lorreren.browser.example;

import com.lorreren.browser.LorrerenBrowser;

import java.io.File;
import java.util.Map;

// The library's example: java <flags of the README> com.lorreren.browser.example.Example URL [screenshot.png]
public class Example {
	public static void main(String[] args) throws Exception {
		LorrerenBrowser browser = new LorrerenBrowser.LorrerenBrowserBuilder().setConnectTimeout(10000)
				.setReadTimeout(10000).setJavascriptTimeout(10000).build();
		browser.setVisible(true);

		browser.traceNetwork();
		browser.loadURL(args[0]);
		System.out.println("url: " + browser.url());
		System.out.println("title: " + browser.getTitle());
		System.out.println("html length: " + browser.html().length());
		for (Map.Entry<String, Map<String, String>> entry : browser.networkAndClean().entrySet()) {
			System.out.println("traced: " + entry.getKey() + " " + entry.getValue().get(""));
		}

		if (args.length > 1) {
			// The image format is the text after the last dot, for example "png" from "shot.png".
			// With no dot, the whole name is used.
			browser.screenshot(new File(args[1]), args[1].substring(args[1].lastIndexOf('.') + 1));
			System.out.println("screenshot: " + args[1]);
		}

		browser.shutdown();
		System.exit(0);
	}
}
