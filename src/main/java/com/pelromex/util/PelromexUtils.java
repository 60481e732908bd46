/*
 * Static helpers that read an input stream into text, copy one stream into another, keep a shared
 * Context, start SyncService to fetch share messages, and show short messages as toasts. Toasts go
 * through one static Handler: sendNoImageMessage stores the caller's context in the shared field,
 * then posts a Message whose "data" string the handler shows. The handler reads that field when it
 * runs, so a context must be set before any message is handled.
 */
package com.pelromex.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelromex.receipts.service.SyncService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class PelromexUtils
{
	public static final String SPENDING_REPORTS = "Spending Report";
	/**
	 * Written by initContext and by sendNoImageMessage, read by getContext and by the handler; it
	 * holds only the last context given.
	 */
	private static Context ctx;

	// Shows the "data" string of each received message as a long toast
	public static Handler imageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Toast.makeText(ctx, msg.getData().getString("data"),
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Decodes with the platform default charset and appends "\n" after every line, so "a\nb" comes
	 * back as "a\nb\n". On a read error the trace is printed and the text read so far is returned.
	 */
	public static String convertStreamToString(InputStream is)
	{
		BufferedInputStream bis = new BufferedInputStream(is);
		BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				bis.close();
				reader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		// Neither stream is closed, and a failure ends the copy and is thrown to the caller.
		for (;;)
		{
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}

	public static void initContext(Context c)
	{
		PelromexUtils.ctx = c;
	}

	public static Context getContext()
	{
		return ctx;
	}

	public static void getMessageFromServer(Context context)
	{
		// Starts SyncService with the sync action and a "category" extra of "share_messages";
		// nothing comes back to this call.
		Intent shareMessageintent = new Intent("android.intent.action.SYNC",
				null, context, SyncService.class);
		shareMessageintent.putExtra("category", "share_messages");
		context.startService(shareMessageintent);
	}

	public static void sendNoImageMessage(String message, Context context)
	{
		Message msg = new Message();
		Bundle bundle = new Bundle();
		// The toast is shown later on the handler's thread, so this context must still be usable
		// then.
		ctx = context;
		bundle.putString("data", message);
		msg.setData(bundle);
		PelromexUtils.imageHandler.sendMessage(msg);
	}

}
