/*
 * Holds the data for one row of the list shown by ListSeparer; the constructor chosen decides the
 * row kind through the flags presencetitre, presenceIm, isAppTitreFlag and isAppFlag, which the
 * adapter tests to pick a branch and fill the views. Header, caption and image rows keep their
 * text in titreContent and captionContent, while app rows keep name, versions, store, package,
 * button label and Resources. Every constructor sets layoutResContent, the layout the adapter
 * inflates for the row.
 */
package com.tellelin.avenger.gui;

import android.content.res.Resources;

/**
 * Container pour la gestion de l'affichage des liste.
 * Definition des layoutres
 *
 */
public class ContainerList {
    private Resources res;
	private int imageRes;
	private int sizeWidth;
	private String titreApp;
	private String versionApp;
	private String titreButton;
	private String titre;
	/**
	 * Both app flags start false and only the app and app-title constructors change them; in
	 * ListSeparer either flag keeps the header, caption and image branches from running.
	 */
	private boolean isAppTitreFlag=false;
	private boolean isAppFlag=false; 
	private String typeStore;
	private String packageName;
	private String description;
	private int widthTextCont;
	private String titreContent;
	private int layoutResContent;
	/**
	 * Together with presenceIm this encodes the non-app kind: title only (presenceIm false,
	 * presencetitre true), caption (both false), image (presenceIm true, presencetitre false).
	 */
	private boolean presenceIm;
	private boolean presencetitre;
	private String captionContent;
	private int imageResCont;
	/**
	 * Stays null unless setVersionDisplay is called, since no constructor sets it; ListSeparer
	 * reads it for app rows to choose which version text to show.
	 */
	private String versionDisplay=null;
	
	/**
	 * Entete de liste (titre seul)
	 * @param titreContent
	 * @param layoutRes
	 */
	public ContainerList(String titreContent, int layoutRes){
		this.titreContent=titreContent;
		this.layoutResContent=layoutRes;
		// presencetitre true with presenceIm false sends the row to the header branch, which fills
		// only list_header_title.
		presenceIm=false;
		presencetitre=true;
	}


	/**
	 * Element avec titre et legende, sans image
	 * @param titreContent
	 * @param captionContent
	 * @param layoutRes
	 */
	public ContainerList(String titreContent, String captionContent, int layoutRes){
		this.titreContent=titreContent;
		this.captionContent=captionContent;
		this.layoutResContent=layoutRes;
		// Both presence flags false select the caption branch, which fills list_complex_title and
		// list_complex_caption.
		presenceIm=false;
		presencetitre=false;
	}

	
	
	/**
	 * Element avec titre, legende et image
	 */
public ContainerList( String titreContent, String captionContent, int imageResCont,int widthTextCont,int layoutRes){
		
		this.titreContent=titreContent;
		this.captionContent=captionContent;
		// widthTextCont becomes the minimum width of TableLayout01 and imageResCont the image of
		// ImageView01 in the adapter's image branch.
		this.imageResCont=imageResCont;this.layoutResContent=layoutRes;this.widthTextCont=widthTextCont;
		presenceIm=true;
		presencetitre=false;
	}
	
	


	/**
	 * Container pour la liste deployable
	 * Recupere le layout de la vue
	 * Recupere les icons
	 * Recupere les boutons associes
	 * @param titreApp
	 * @param versionApp
	 * @param typeStore
	 * @param packageName
	 * @param titreButton
	 * @param imageRes
	 * @param layoutRes
	 * @param res
	 * @param sizeWidth
	 */
	public ContainerList(String titreApp, String versionApp, String typeStore, String packageName,String titreButton, int imageRes, int layoutRes,
			                 Resources res,int sizeWidth){
		setTitreApp(titreApp);
		setVersionApp(versionApp);
		setTitreButton(titreButton);
		setImageRes(imageRes);
		this.layoutResContent=layoutRes;
		setRes(res);
		setSizeWidth(sizeWidth);
		// The app flag takes this row to the app branch; presenceIm and presencetitre keep their
		// default false.
		setAppFlag(true);
		setTypeStore(typeStore);
		setPackageName(packageName);
	}
	
	
	/**
	 * Sets only the title flag, titre and layout. With true the adapter just inflates the layout;
	 * with false every flag is false, so the row reaches the caption branch, which reads
	 * titreContent and captionContent, both null here.
	 */
	public ContainerList(boolean isAppTitreFlag, String titre, int layoutResApp) {
		setAppTitreFlag(isAppTitreFlag);
		setTitre(titre);
		this.layoutResContent = layoutResApp;
	}


	public int getWidthTextCont() {
		return widthTextCont;
	}
    
	public String getTitreContent() {
		return titreContent;
	}
	public int getLayoutResContent() {
		return layoutResContent;
	}

	public boolean isPresenceIm() {
		return presenceIm;
	}

	public boolean isPresencetitre() {
		return presencetitre;
	}
	public String getCaptionContent() {
		return captionContent;
	}

	public int getImageResCont() {
		return imageResCont;
	}

	public void setTitreApp(String titreApp) {
		this.titreApp = titreApp;
	}

	public String getTitreApp() {
		return titreApp;
	}

	public void setVersionApp(String versionApp) {
		this.versionApp = versionApp;
	}

	public String getVersionApp() {
		return versionApp;
	}

	public void setImageRes(int imageRes) {
		this.imageRes = imageRes;
	}

	public int getImageRes() {
		return imageRes;
	}

	public void setRes(Resources res) {
		this.res = res;
	}

	public Resources getRes() {
		return res;
	}

	public void setTitreButton(String titreButton) {
		this.titreButton = titreButton;
	}

	public String getTitreButton() {
		return titreButton;
	}

	public void setSizeWidth(int sizeWidth) {
		this.sizeWidth = sizeWidth;
	}

	public int getSizeWidth() {
		return sizeWidth;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getTitre() {
		return titre;
	}

	public void setAppTitreFlag(boolean isAppTitreFlag) {
		this.isAppTitreFlag = isAppTitreFlag;
	}

	public boolean isAppTitreFlag() {
		return isAppTitreFlag;
	}

	public void setAppFlag(boolean isAppFlag) {
		this.isAppFlag = isAppFlag;
	}

	public boolean isAppFlag() {
		return isAppFlag;
	}

	public void setTypeStore(String typeStore) {
		this.typeStore = typeStore;
	}

	public String getTypeStore() {
		return typeStore;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setVersionDisplay(String versionDisplay) {
		this.versionDisplay = versionDisplay;
	}

	public String getVersionDisplay() {
		return versionDisplay;
	}

	
}
