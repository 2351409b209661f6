/*
 * Caches images by folder and file name so each resource is created once. Three parallel Vectors
 * share one index per folder: folderNames holds the folder, and the matching entries of fileNames
 * and imageLists hold that folder's names and images, also kept in step. getInstance creates the
 * single cache lazily.
 */
package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 图片缓存类，防止重复加载
 */
public final class ImageCache {
    private static ImageCache instance;
    private Vector folderNames;
    private Vector fileNames;
    private Vector imageLists;
  
    private ImageCache(){
        this.folderNames = new Vector();
        this.fileNames = new Vector();
        this.imageLists = new Vector();
    }
    
    public static ImageCache getInstance(){
        if(instance == null)instance = new ImageCache();
        return instance;
    }
    
    /**
     * Both lookups ignore case, so getImage("UI","a.png") after getImage("ui","A.PNG") returns the
     * cached image. A failed load returns null and caches nothing, so the path is tried again on
     * the next call, though the folder entry stays.
     */
    public final Image getImage(String dir,String name){
        int idx;
		Image img=null;
        int fLen=folderNames.size();
        int fNum;
        for (fNum=0;fNum<fLen&&!((String)folderNames.elementAt(fNum)).equalsIgnoreCase(dir);++fNum)
            ;
        if (fNum>=fLen){
            folderNames.addElement(dir);
            fileNames.addElement(new Vector());
            imageLists.addElement(new Vector());
            fNum=folderNames.size()-1;
        }
        Vector imageList = (Vector) (imageLists.elementAt(fNum));
        Vector fNameList = (Vector) (fileNames.elementAt(fNum));
        int resLen=imageList.size();
        for (idx=0;idx<resLen;idx++)
            if(((String) fNameList.elementAt(idx)).equalsIgnoreCase(name))
                return (Image) imageList.elementAt(idx);
        try {
            System.out.println(dir+"/"+name);
            img=Image.createImage("/"+dir+"/"+name);
            imageList.addElement(img);
            fNameList.addElement(name);
        }catch (IOException e) {return null;}
        return img;
    }
}
