/*
 * Lists the download formats for one citation. When one is tapped, it downloads that format to a
 * file and shares it through the Intent the caller supplied. The PDF entry is added only when the
 * caller reports a PDF. A tap dismisses the dialog given to setDialog and fetches the file on a
 * new thread. A Handler created on the tapping thread then starts the share activity with a
 * FileProvider URI and read permission.
 */
package com.quanetix.android.medline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SocialFormatListView extends ListView implements OnItemClickListener {
	/**
	 * The citation id and the format's extension are appended to form the file name.
	 */
	private static final String FILENAME = "Unbound Medline PMID ";
	private static final String DEFAULT_BASE_URL_APPEND = "ecittext";
	ArrayList<MedlineFormat> mfs;
	private String pmid;
	private Intent share;
	private Dialog dialog;
	private MedlineCategory mc;
	private String customer_key;
	private Context context;

	public SocialFormatListView(Context context, String pmid,
			boolean hasPDF, 
			Intent in,
			MedlineCategory medCat) {
		super(context);
		this.context = context;
		this.customer_key = PropsLoader.getProperties(context).getCustomerKey();
		
		mfs = new ArrayList<MedlineFormat>();
		// The order added is the order shown; with a PDF, position 0 is the PDF entry.
		if(hasPDF)
			mfs.add(new MedlineFormat("Fulltext (PDF)", "PDF", "pdf"));
		mfs.add(new MedlineFormat("ASN.1", "ASN1", "asn1"));
		mfs.add(new MedlineFormat("ABSTRACT (text)", "Abstract", "txt"));
		mfs.add(new MedlineFormat("XML", "XML", "xml"));
		mfs.add(new MedlineFormat("MEDLINE (for EndNote, etc)", "MEDLINE", "txt"));
		setOnItemClickListener(this);
		
		ListAdapter la = new MedlineFormatAdapter(context, this, mfs);
		setAdapter(la);

		this.share = in;
		this.pmid = pmid;
		setBackgroundColor(Color.WHITE);
		setCacheColorHint(Color.WHITE);
		this.mc = medCat;
	}
	
	public void setDialog(Dialog d) {
		this.dialog = d;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, 
			int position, long id) {

		File dir = new 
			File(UBActivity.getDataDir(
				this.context.getString(R.string.base_data_dir),
				PropsLoader.getCreatorId(context)) + "/tmp/");
		// Files go in a tmp folder under the app data directory, created if missing. The name
		// depends only on the citation id and the extension, so the Abstract and MEDLINE entries,
		// both "txt", write the same file, and FileOutputStream overwrites any earlier download.
		dir.mkdirs();
		final MedlineFormat mf = mfs.get(position);
		final String ext = mf.getExtension();
		final File newFile = new File(dir, FILENAME + pmid + "." + ext);
		// The authority must match a FileProvider declared for the package name plus
		// ".fileprovider", and the file must lie under a path that provider exposes.
		final Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", newFile);
		
		if(dialog != null) {
			dialog.dismiss();
		}

		// shares the downloaded file once the download thread is done
		final Handler ptHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Only PDF sets a MIME type; other formats keep whatever type the incoming Intent
				// already carries.
				if(ext.equalsIgnoreCase("pdf")) {
					share.setType("application/pdf");
				}
				share.putExtra(Intent.EXTRA_STREAM, fileUri);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				getContext().startActivity(share);
				return false;
			}
		});
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String key = PropsLoader.getProperties(context).getCustomerKey();
				// The request appends "ecittext" to the category's base URL and passes the
				// customer key, the citation id and the format name as query values.
				String url = mc.getBaseUrl() + DEFAULT_BASE_URL_APPEND + "?ck=" + key + "&pmid=" + pmid + "&format=" + mf.getFormat();
				Log.i("jjj", "ecittext pmid: " + pmid + ", format: " + mf.getFormat());
				try {
					newFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(newFile);
					try {
						PalmHelper.downloadFile(fos, url);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				ptHandler.sendEmptyMessage(0);
			}
		}).start();
	}

}
