package com.meldetec.ecg.debugging;

import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * Stores debug output so that it can appear on a TextView
 *
 */
public class TextViewDebugger implements Debugger {
	
	/* the window where data is printed to */
	private TextView outputView;
	
	/* handler that handles messages passed via the queue */
	private Handler messageHandler;

	/**
	 * Create a DeBugger that displays all output on a specific TextView
	 * @param outputView the output window where messages are stored
	 */
	public TextViewDebugger(TextView outputView) {
		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// it must be built on the UI thread; every append then happens there.
		this.outputView = outputView;
		
		/* Create a handler for tasks queued on the processing loop */
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message inMessage) {
				String text = (String)inMessage.obj;
				printToTextView(text);
			}
		};
		
		// Lets the TextView scroll once the output grows past its height.
		outputView.setMovementMethod(new ScrollingMovementMethod());
		outputView.append("\nStarting TextViewDebugger.\n");
	}
	
	private void printToTextView(String output) {
		outputView.append(output);
	}

	/**
	 * Displays the debug string to the debug textview.  This is dispatched
	 * through the message handler
	 * 
	 * @param output the string to output
	 */
	@Override
	public void print(String output) {
		// May be called from worker threads; the text goes through the handler so the TextView is
		// only touched on the handler's thread.
		Message message = new Message();
		message.obj = output;
		messageHandler.sendMessage(message);	
	}

	@Override
	public void println(String output) {
		Message message = new Message();
		message.obj = output + "\n";
		messageHandler.sendMessage(message);
	}

	@Override
	public void printException(Exception e) {
		// Each frame is queued as its own line; the exception type and message are not printed.
		StackTraceElement[] stackTrace = e.getStackTrace();
		for(StackTraceElement stackTraceElement: stackTrace){
			println( stackTraceElement.toString() );
		}
	}	
}
