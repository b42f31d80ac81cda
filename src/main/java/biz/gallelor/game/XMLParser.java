/*
 * Parses an XML string with an XmlPullParser and forwards each document, tag and text event to
 * native code, with names and text as byte arrays. The two-argument parser does this on a new
 * thread, and the one-argument parser does it on the caller's thread. Any exception stops parsing
 * and is only logged, so native code then gets no END_DOCUMENT callback.
 */
package biz.gallelor.game;

import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

	static class ParserThread extends Thread {
		String data;

		ParserThread(String data, int long_data) {
			this.data = data;
		}

		public void run() {
			parser(data);
		}
	}
	
	public static void parser(final String data,int long_data){
		new ParserThread(data,long_data).start();
	}
	
public static void parser(final String data)
	{
		try
		{
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(data));
			run(parser);
		}catch(Exception e){
			Log.e("XMLParser", "parser(final String data) exception");
		}
	}
	
	static void  run( XmlPullParser parser)
	{
		try{
			int eventType = parser.getEventType();
			// Keeps the latest start tag's name, and TEXT events are reported with it; it is not
			// reset on END_TAG, so text after </a> still reports "a", and text before any start
			// tag reports null.
			byte[] name = null;
			while(true){
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						Native.nativeXMLParserCB(XmlPullParser.START_DOCUMENT, null, null);
						break;
					
					case XmlPullParser.END_DOCUMENT:
						Native.nativeXMLParserCB(XmlPullParser.END_DOCUMENT, null, null);
						return;
					case XmlPullParser.START_TAG:
						name = parser.getName().getBytes();
						Native.nativeXMLParserCB(XmlPullParser.START_TAG, name, null);
						break;
					case XmlPullParser.END_TAG:
						Native.nativeXMLParserCB(XmlPullParser.END_TAG, parser.getName().getBytes(), null);
						break;
					case XmlPullParser.TEXT:
						Native.nativeXMLParserCB(XmlPullParser.TEXT, name, parser.getText().getBytes());
						break;
					}
				eventType = parser.next();
				}
		} catch (Exception e){
			Log.e("XMLParser", "run(XmlPullParser parser)  exception");
		}
	}
}
