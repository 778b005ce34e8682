/*
 * Process-wide state for an image picker session: it queries the device's images through a loader,
 * groups them into folders, tracks the selection and notifies listeners. startLoading creates a
 * query callback that starts a cursor loader. When the cursor arrives, onQueryFinished rebuilds
 * the folders with an all-images folder first, turns preselected paths into selected items and
 * calls onImagesLoaded. selectImage and deselectImage report each real change through
 * onImageSelected. reset clears everything and destroys the loader, so a new session must call
 * startLoading again.
 */
package com.ralrotia.ui.imagepicker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.ralrotia.commonutils.ResourceUtil;
import com.ralrotia.ui.R;
import com.ralrotia.ui.imagepicker.bean.ImageFolder;
import com.ralrotia.ui.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 管理调起 ImagePicker 时的展示状态和配置，以单例方式提供功能接口
 */
public class ImagePickerManager {

    public interface ImageSelectionListener{

        /**
         * 图片被选中或取消选中的时候回调
         */
        void onImageSelected(ImageItem imageItem);

        /**
         * 所有图片加载完毕的时候回调
         */
        void onImagesLoaded(List<ImageFolder> imageFolders);
    }


    /**
     * Rebuilt on each finished query; index 0 is the all-images folder whenever at least one image
     * was found.
     */
    private ArrayList<ImageFolder> folders;//所有的图片文件夹
    /**
     * Not range-checked when set; getCurrentFolderImages returns an empty list when the index is
     * out of range.
     */
    private int currentFolderIndex;

    private ArrayList<ImageItem> selectedImages;//已选中的图片
    /**
     * Used by the first finished query and then cleared.
     */
    private ArrayList<String> preselectedPaths; //已选中的图片路径

    private boolean singleChoice;    // 是否单选

    private List<ImageSelectionListener> listeners;
    private ImageQueryCallback imageQuery;

    /**
     * 单例持有
     */

    private static class InstanceHolder{
        /**
         * Holder idiom: the instance is created on the first getInstance call, and class
         * initialisation makes that creation happen only once.
         */
        private static final ImagePickerManager instance = new ImagePickerManager();
    }

    public static ImagePickerManager getInstance(){
        return InstanceHolder.instance;
    }

    private ImagePickerManager() {
        // No instance for you.
    }

    /**
     * A null filterStr loads all images; any earlier query object is replaced by the new one.
     */
    public void startLoading(FragmentActivity activity, String filterStr){
        imageQuery = new ImageQueryCallback(activity,filterStr);
    }

    public void reloadImages(){
        if (imageQuery != null){
            imageQuery.forceReload();
        }
    }

    public void reset(){
        if (listeners != null){
            listeners.clear();
            listeners = null;
        }

        if (folders != null){
            folders.clear();
            folders = null;
        }

        if (selectedImages != null){
            selectedImages.clear();
        }

        currentFolderIndex = 0;

        if (imageQuery != null){
            imageQuery.destroy();
            imageQuery = null;
        }
        // The list was cleared above and is then dropped, so lists obtained earlier from
        // getSelectedImages are empty after reset.
        selectedImages = null;
    }

    public void setCurrentFolderIndex(int currentFolderIndex) {
        this.currentFolderIndex = currentFolderIndex;
    }

    public ArrayList<ImageItem> getCurrentFolderImages(){
        if (folders == null)
            return new ArrayList<>();

        // Returns the folder's own list, not a copy.
        if ( (currentFolderIndex >=0 ) && (currentFolderIndex < folders.size()))
            return folders.get(currentFolderIndex).images;

        return new ArrayList<>();
    }

    /**
     * 图片是否已经被选中
     */
    public boolean isSelected(ImageItem item){
        if (selectedImages == null)
            return false;

        return selectedImages.contains(item);
    }

    public int getSelectedCount(){
        if (selectedImages == null)
            return 0;
        else
            return selectedImages.size();
    }

    /**
     * 获取已选中的图片
     */

    public ArrayList<ImageItem> getSelectedImages(){
        // When there is no selection, a fresh empty list is returned and not stored, so adding to
        // it changes nothing.
        return selectedImages == null ? new ArrayList<ImageItem>() : selectedImages;
    }

    /**
     * 添加全局的图片选中状态监听器
     */
    public void addListener(ImageSelectionListener listener){
        if (listeners == null)
            listeners = new ArrayList<>();
        listeners.add(listener);
    }

    /**
     * 取消全局的图片选中状态监听器
     */
    public void removeListener(ImageSelectionListener listener){
        if (listeners == null){
            return;
        }
        listeners.remove(listener);
    }

    /**
     * 选择图片
     */
    public void selectImage(ImageItem imageItem){
        if (selectedImages == null)
            selectedImages = new ArrayList<>();

        // Duplicates are ignored, so listeners hear only of real additions.
        if (!selectedImages.contains(imageItem)){
            selectedImages.add(imageItem);

            notifyImageSelected(imageItem);
        }
    }

    /**
     * 取消图片
     */
    public void deselectImage(ImageItem imageItem){
        if (selectedImages == null){
            return;
        }

        // Listeners are told only when the item was really in the list; the same callback serves
        // selection and deselection, and isSelected tells them apart.
        if (selectedImages.remove(imageItem)){
            notifyImageSelected(imageItem);
        }
    }


    private void notifyImageSelected(ImageItem item){
        if (listeners == null)
            return;

        for (ImageSelectionListener listener : listeners) {
            listener.onImageSelected(item);
        }
    }

    private void notifyImagesLoaded(List<ImageFolder> folders){
        if (listeners == null)
            return;

        for (ImageSelectionListener listener : listeners) {
            listener.onImagesLoaded(folders);
        }
    }

    /**
     *  设置预先选中的图片路径
     */
    public void setPreselectedPaths(ArrayList<String> paths){
        preselectedPaths = paths;
    }

    public void setSingleChoice(boolean singleChoice){
        this.singleChoice = singleChoice;
    }

    public boolean isSingleChoice(){
        return singleChoice;
    }

    private class ImageQueryCallback implements LoaderManager.LoaderCallbacks {

        //Loader 正在运行的上下文
        private FragmentActivity activity;
        private String pathFilter;
        private int loaderId;
        private CursorLoader cursorLoader;
        private final String[] queryColumns = {
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_ADDED
        };

        ImageQueryCallback(FragmentActivity activity,String pathFilter){
            this.activity = activity;
            this.pathFilter = pathFilter;
            // A random id; onCreateLoader and onQueryFinished ignore any other id.
            this.loaderId = new Random().nextInt();
            // initLoader reuses a loader already running under this id, and otherwise calls
            // onCreateLoader.
            activity.getSupportLoaderManager().initLoader(loaderId,null,this);
        }

        /**
         * Forces a new loading of the cursor;
         */
        void forceReload(){
            if (cursorLoader != null){
                // Marks the content as changed so the loader queries again and delivers a fresh
                // cursor to onLoadFinished.
                cursorLoader.onContentChanged();
            }
        }

        void destroy(){
            activity.getSupportLoaderManager().destroyLoader(loaderId);
            activity = null;
            pathFilter = null;
            cursorLoader = null;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle){
            // For a foreign id, the current loader (possibly null) is returned instead of a new
            // one.
            if (id != loaderId)
                return cursorLoader;

            // 按路径过滤，过滤串作为查询参数传入
            String selection = null;
            String[] selectionArgs = null;
            if (pathFilter != null) {
                // The filter is bound as a LIKE argument wrapped in %, so "DCIM" becomes "%DCIM%"
                // and matches any path that contains DCIM.
                selection = queryColumns[1] + " like ?";
                selectionArgs = new String[]{"%" + pathFilter + "%"};
            }

            // Sorted newest first by date added, so each folder's first image, which becomes its
            // cover, is its newest.
            cursorLoader = new CursorLoader(activity,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    queryColumns,
                    selection,
                    selectionArgs,
                    queryColumns[6] + " DESC");
            return cursorLoader;
        }

        @Override
        public void onLoaderReset(Loader loader){
        }

        @Override
        public void onLoadFinished(Loader loader, Object data){
            onQueryFinished(loader, (Cursor) data);
        }

        public void onQueryFinished(Loader<Cursor> loader, Cursor cursor){
            if (loader.getId() != loaderId)
                return;

            if (cursor == null){
                return;
            }

            // Only a cursor still positioned before its first row is read, so a cursor that was
            // already iterated is not processed again.
            if (!cursor.isBeforeFirst()){
                return;
            }

            if (folders == null){
                folders = new ArrayList<>();
            }
            else{
                folders.clear();
            }

            ArrayList<ImageItem> allImages = new ArrayList<>();
            while (cursor.moveToNext()){

                //查询数据
                String name = cursor.getString(cursor.getColumnIndexOrThrow(queryColumns[0]));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(queryColumns[1]));
                // Rows without a path, or whose file is missing or empty, are skipped and never
                // reach any folder.
                if (path == null || path.length() == 0){
                    continue;
                }

                File file = new File(path);
                if (!file.exists() || file.length() <= 0 ) {
                    continue;
                }

                long size = cursor.getLong(cursor.getColumnIndexOrThrow(queryColumns[2]));
                int width = cursor.getInt(cursor.getColumnIndexOrThrow(queryColumns[3]));
                int height = cursor.getInt(cursor.getColumnIndexOrThrow(queryColumns[4]));
                String mime = cursor.getString(cursor.getColumnIndexOrThrow(queryColumns[5]));
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(queryColumns[6]));

                ImageItem imageItem = new ImageItem();
                imageItem.name = name;
                imageItem.path = path;
                imageItem.size = size;
                imageItem.width = width;
                imageItem.height = height;
                imageItem.mimeType = mime;
                imageItem.addTime = date;
                allImages.add(imageItem);

                File imageFile = new File(path);
                File folderFile = imageFile.getParentFile();

                ImageFolder folder = new ImageFolder();
                folder.name = folderFile.getName();
                folder.path = folderFile.getAbsolutePath();
                // Grouping by parent directory relies on ImageFolder equality; a newly found
                // folder takes this image as its cover.
                if (!folders.contains(folder)){
                    ArrayList<ImageItem> items = new ArrayList<>();
                    items.add(imageItem);

                    folder.cover = imageItem;
                    folder.images = items;

                    folders.add(folder);
                }
                else {
                    ArrayList<ImageItem> items = folders.get(folders.indexOf(folder)).images;
                    items.add(imageItem);
                }

                // Images whose paths were preselected are added to the selection while scanning,
                // without notifying listeners.
                if ((preselectedPaths != null) && preselectedPaths.contains(imageItem.path)){
                    if (selectedImages == null){
                        selectedImages = new ArrayList<>();
                    }

                    selectedImages.add(imageItem);
                }
            }


            //防止没有图片报异常;
            if (cursor.getCount() > 0 && allImages.size() > 0) {
                //构造所有图片的集合
                ImageFolder allImagesFolder = new ImageFolder();
                // Reached only when at least one image passed the checks; this synthetic folder,
                // with path "/", holds every image, uses the newest as cover and goes to index 0.
                allImagesFolder.name = ResourceUtil.getString(R.string.ip_all_images);
                allImagesFolder.path = "/";
                allImagesFolder.cover = allImages.get(0);
                allImagesFolder.images = allImages;
                folders.add(0, allImagesFolder);  // 确保第一条是所有图片
            }

            // Cleared so that later reloads do not select the same images again.
            preselectedPaths = null;

            // Listeners receive the live folder list, not a copy.
            notifyImagesLoaded(folders);
        }
    }
}
