/*
 * Adapts a Vector of ContainerList rows to an Android list: getView reads each row's flags,
 * inflates the row's layout and fills its views as a header, caption row, image row, app title or
 * app entry. App entries are also tied to static lists in KernelService: the icon ImageView is
 * handed to each matching ProviderImageApp and, for pending installs, the Button to each matching
 * ButtonAppStoreState. Icon bitmaps come from a map keyed by provider id, or from the launcher
 * drawable when the adapter was built without that map.
 */
package com.tellelin.avenger.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.eas.ButtonAppStoreState;
import com.tellelin.avenger.eas.ProviderImageApp;

import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Adapter displaying the ContainerList entries (headers, captions and app
 * information).
 *
 */
public class ListSeparer extends BaseAdapter{

	public Context mContext=null;

    Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Rows in display order; getCount, getItem and getView index it directly, so a position must
	 * be below its size.
	 */
	private Vector<ContainerList> listAdapt;
	private final LayoutInflater inflate;
	/**
	 * Null after the two-argument constructor, which makes prepareIconApp decode the launcher
	 * drawable instead.
	 */
	private Map<Integer, Bitmap> bitmapsIconApp;

	/**
	 * Contructeur
	 * 
	 * @param c reference de contexte
	 * @param vector contient les differents attributs d'une application (nom
	 *            version ...)
	 */
	public ListSeparer(Context c, Vector<ContainerList> vector) {
		mContext = c;
		listAdapt = vector;
		inflate = LayoutInflater.from(c); // objet contenant les layout prevu
	}

	/**
	 * Contructeur
	 * 
	 * @param c reference de contexte
	 * @param vector contient les differents attributs d'une application (nom
	 *            version ...)
	 */
	public ListSeparer(Context c, Vector<ContainerList> vector,Map<String, Bitmap> bitmapsButtonApp,Map<Integer, Bitmap> bitmapsIconApp) {
		mContext = c;
		listAdapt = vector;
		inflate = LayoutInflater.from(c); // objet contenant les layout prevu
		this.bitmapsIconApp=bitmapsIconApp;
	}

	@Override
	public Object getItem(int position) {
		return listAdapt.get(position);
	}

	@Override
	public int getCount() {
		return listAdapt.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContainerList liste = listAdapt.get(position);

		// convertView is never reused; each call inflates a fresh view. For a row built by one
		// ContainerList constructor exactly one branch below matches; if setters make both app
		// flags true, the app branch runs last and its view is returned.
		View view = null;

		if (liste.isPresencetitre()&&!liste.isAppTitreFlag()&&!liste.isAppFlag()) {

			view = inflate.inflate(liste.getLayoutResContent(), parent, false);

			// le titre du cluster
			TextView txtTitre = (TextView) view.findViewById(R.id.list_header_title);
			txtTitre.setText(liste.getTitreContent());

		}

		if (!liste.isPresenceIm() && !liste.isPresencetitre()&&!liste.isAppTitreFlag()&&!liste.isAppFlag()) {

			view = inflate.inflate(liste.getLayoutResContent(), parent, false);

			TextView txtTitre = (TextView) view.findViewById(R.id.list_complex_title);
			txtTitre.setText(liste.getTitreContent());

			TextView txtCaption = (TextView) view.findViewById(R.id.list_complex_caption);
			txtCaption.setText(liste.getCaptionContent());
		}

		if (liste.isPresenceIm()&&!liste.isAppTitreFlag()&&!liste.isAppFlag()) {

			view = inflate.inflate(liste.getLayoutResContent(), parent, false);

			TextView txtTitre = (TextView) view.findViewById(R.id.list_complex_title);
			// Titles longer than 22 characters drop to text size 20: a 23-character title shrinks,
			// a 22-character one keeps the layout's size.
			if (liste.getTitreContent().length() > 22) {
				txtTitre.setTextSize(20);
			}
			txtTitre.setText(liste.getTitreContent());

			TextView txtCaption = (TextView) view.findViewById(R.id.list_complex_caption);
			txtCaption.setText(liste.getCaptionContent());
			txtCaption.setTextColor(Color.BLACK);

			TableLayout tableText = (TableLayout) view.findViewById(R.id.TableLayout01);
			// The text table is given at least widthTextCont pixels, so the image column cannot
			// squeeze it below that.
			tableText.setMinimumWidth(liste.getWidthTextCont());

			ImageView imv = (ImageView) view.findViewById(R.id.ImageView01);
			imv.setImageResource(liste.getImageResCont());
		}

		if (liste.isAppTitreFlag()) {

			// App-title rows only inflate their layout; titre is not written to any view here.
			view = inflate.inflate(liste.getLayoutResContent(), parent, false);
		}

		if (liste.isAppFlag()) {

			

			view = inflate.inflate(liste.getLayoutResContent(), parent, false);

			// recuperation de textView (attribut layout)
			TextView textTitre = (TextView) view.findViewById(R.id.textView1);
			// Falls back to the package name when the app has no title.
			if (liste.getTitreApp()==null) {
				textTitre.setText(liste.getPackageName());
			} else {
				textTitre.setText(liste.getTitreApp());}

			TextView textVersion = (TextView) view.findViewById(R.id.textView2);
			// A non-empty versionDisplay replaces versionApp in the shown text; a versionApp of
			// "X" then blanks the field whatever was chosen, e.g. versionDisplay "1.2" with
			// versionApp "X" shows nothing.
			if (!liste.getVersionDisplay().equals("")) {
				textVersion.setText(liste.getVersionDisplay());
			} else {
				textVersion.setText(liste.getVersionApp());
			}
			if (liste.getVersionApp().equals("X")) {
				textVersion.setText("");
			}

			// These three views hold package, version and store in the row at size 0.2 and
			// transparent colour, so the values sit in the view without being seen.
			TextView packageNameState = (TextView) view.findViewById(R.id.textView3);
			packageNameState.setText(liste.getPackageName());
			packageNameState.setTextSize((float) 0.2);
			packageNameState.setTextColor(Color.TRANSPARENT);

			TextView versionNameState = (TextView) view.findViewById(R.id.textView4);
			versionNameState.setText(liste.getVersionApp());
			versionNameState.setTextSize((float) 0.2);
			versionNameState.setTextColor(Color.TRANSPARENT);

			TextView storeNameState = (TextView) view.findViewById(R.id.textView5);
			storeNameState.setText(liste.getTypeStore());
			storeNameState.setTextSize((float) 0.2);
			storeNameState.setTextColor(Color.TRANSPARENT);

			// recuperation du bouton (attribut layout)
			Button button = (Button) view.findViewById(R.id.button1);

			// recuperation de l'imageView (attribut layout)
			ImageView image = (ImageView) view.findViewById(R.id.imageView1);

			Bitmap btnImage1 = null;

			// Label and enabled state of the button follow titreButton; the icon follows the
			// matching provider entries.
			prepareButtonApp(liste, button,btnImage1);

			prepareIconApp(liste, image);

		}

		return view;
	}

	/**
	 * Recuperation dans la class KernelService les bitmap pour l'icon de l'app
	 * @param liste
	 * @param image
	 */
	private void prepareIconApp(ContainerList liste, ImageView image) {
		// preparation pour la gestion de l'image a afficher
		for (ProviderImageApp providerImageApp : KernelService.providerImageApps) {
			// A provider matches only on both package name and version; every match receives this
			// ImageView and sets its bitmap, and with no match the image keeps what the layout
			// gives it.
			if (providerImageApp.getPackageName().equals(liste.getPackageName())&&providerImageApp.getVersion().equals(liste.getVersionApp())) {
				providerImageApp.setImageView(image);
				if (this.bitmapsIconApp!=null) {
					// Looks the icon up by the provider's id; the fallback below decodes from the
					// row's Resources, which only the app constructor sets.
					image.setImageBitmap(bitmapsIconApp.get(providerImageApp.getId()));
				} else {
					image.setImageBitmap(BitmapFactory.decodeResource(liste.getRes(), R.drawable.launcher));
				}
				
			}
		}
	}

	private void prepareButtonApp(ContainerList liste, Button button,Bitmap btnImage1) {
		// le bouton est mis a disable
		if (liste.getTitreButton().equals("Installed")) {
			button.setClickable(false);
			button.setEnabled(false);
			
			button.setText(R.string.listAppTitreInstalled);
		}
		
		if (liste.getTitreButton().equals("Pending")) {
			button.setText(R.string.listAppTitrePending);
			
			button.setClickable(false);
			button.setEnabled(false);
			
			// Each pending entry with the same package and version receives this Button.
			for (ButtonAppStoreState buttonAppStorState : KernelService.appButtonPendingInstall) {
				if (buttonAppStorState.getPackageName().equals(liste.getPackageName())&&buttonAppStorState.getVersion().equals(liste.getVersionApp())){
					buttonAppStorState.setButtonAppStoreState(button);
				}
			}
		}

		if (liste.getTitreButton().equals("Install")) {
			button.setText(R.string.listAppTitreInstall);
		
			
		}
		
		if (liste.getTitreButton().equals("Updated")) {
			button.setText(R.string.listAppTitreUpdate);
			
			// Only when the default locale's display language is exactly "français" is the update
			// label set to text size 11.
			if(Locale.getDefault().getDisplayLanguage().equals("français")) {
				button.setTextSize(11);
			}
			
		}
	}

}
