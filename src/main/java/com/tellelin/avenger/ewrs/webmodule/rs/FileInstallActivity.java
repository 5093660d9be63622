package com.tellelin.avenger.ewrs.webmodule.rs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelin.avenger.R;
import com.tellelin.avenger.ewrs.ewlog;

import java.io.File;
import java.util.ArrayList;

public class FileInstallActivity extends Activity
{
	private ArrayList<String> package_list = new ArrayList<String>();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String fname = removeFirstPackage();
		if (fname != null)
		{
			try
			{
				new File(fname).delete();
			} 
			catch (Exception e)
			{
				// Do nothing
			}
		}
		synchronized (package_list)
		{
			if (package_list.size() > 0)
			{
				ewlog.trace("Install next package");
				installFirstPackage();
			}
			else
			{
				ewlog.trace("Installation completed.");
				finish();
			}
		}
	}
	
	public static final String EXTRA_FILENAME = "com.tellelin.avenger.ewrs.webmodule.rs.File";

	private static FileInstallActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		Intent it = getIntent();
		if (it != null)
		{
			String pk = it.getStringExtra(FileInstallActivity.EXTRA_FILENAME);
			if (pk != null)
			{
				ewlog.trace("Start to install package - " + pk);
				addPackage(pk);
				installFirstPackage();
				return;
			}
		}
		ewlog.error("no package file found.");
		finish();
	}
	
	protected void onDestroy() 
	{
		super.onDestroy();
		
		instance = null;
	}
	
	protected void installFirstPackage()
	{
		ewlog.trace("Install first package, package count", package_list.size());
		if (package_list.size() > 0)
		{
			String pk = package_list.get(0);

			Intent newIntent = new Intent(Intent.ACTION_VIEW); 
			File apkFile = new File(pk);
			newIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			
			startActivityForResult(newIntent, 1);
		}
	}
	
	
	protected void addPackage(String pname)
	{
		synchronized (package_list)
		{
			package_list.add(pname);
		}
	}
	
	protected String removeFirstPackage()
	{
		String pname = null;
		synchronized (package_list)
		{
			if (package_list.size() > 0)
			{
				pname = package_list.get(0);
				package_list.remove(0);
			}
		}
		return pname;
	}
	
	public static void install(Context context, String pkf)
	{
		FileInstallActivity inst = instance;
		if (inst != null)
		{
			synchronized (inst.package_list)
			{
				if (!inst.isFinishing())
				{
					inst.addPackage(pkf);
					return;
				}
			}
		}
		{
			Intent it = new Intent(context, FileInstallActivity.class);
			it.putExtra(FileInstallActivity.EXTRA_FILENAME, pkf);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) 
	{
		Dialog dialog = null;
		switch (id)
		{
		case 1:
			TextView textEntryView = new TextView(this);
			textEntryView.setId(100);
			textEntryView.setTextColor(Color.WHITE);
			
			LinearLayout layout = new LinearLayout(this);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 10;
			lp.rightMargin = 10;
			lp.topMargin = 10;
			lp.bottomMargin = 10;
			
			layout.addView(textEntryView, lp);
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.ri_title);
			dialogBuilder.setView(layout);
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogIntf, int whichButton)
				{
					installFirstPackage();
				}
			});

			dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogIntf, int whichButton)
				{
					onActivityResult(1, 0, null);
				}
			});
			dialog = dialogBuilder.create();
			break;
		}
		return dialog;
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
	{
		switch (id)
		{
		case 1:
			TextView tv = (TextView)dialog.findViewById(100);
			String pk = "";
			if (package_list.size() > 0)
			{
				pk = package_list.get(0);
			}
			tv.setText(getResources().getString(R.string.ri_prompt, pk));
			break;
		}
	}
	

}
