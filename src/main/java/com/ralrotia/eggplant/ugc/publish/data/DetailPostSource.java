/*
 * Keeps a list of posts together with one flat list of all their image URLs, so a viewer can step
 * through every image of every post in order while knowing which post is current. Position is held
 * three ways: the current post's index, the image's index within that post, and the image's
 * absolute offset in the flat list. setPosts rebuilds the flat list, setPostIndex and
 * removePostById recompute the offset from the image counts of earlier posts, and moveToImage
 * advances one image at a time. All five fields survive parcelling, written and read in the same
 * order.
 */
package com.ralrotia.eggplant.ugc.publish.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrotia.eggplant.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class DetailPostSource implements Parcelable {
    /**
     * posts and imageUrls must stay in step: imageUrls is each post's URLs concatenated in list
     * order, and only setPosts rebuilds it.
     */
    private List<UgcPostInfo> posts = new ArrayList<>();
    private List<String> imageUrls = new ArrayList<>();
    private int postIndex;
    /**
     * Equals the image count of all posts before postIndex plus imageIndex, as long as the index
     * changes go through the methods here.
     */
    private int imageOffset;
    private int imageIndex;

    public DetailPostSource() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one needs the
     * same change to the other.
     */
    protected DetailPostSource(Parcel in) {
        posts = in.createTypedArrayList(UgcPostInfo.CREATOR);
        imageUrls = in.createStringArrayList();
        postIndex = in.readInt();
        imageOffset = in.readInt();
        imageIndex = in.readInt();
    }

    public void setSinglePost(UgcPostInfo post) {
        List<UgcPostInfo> posts = new ArrayList<>();
        posts.add(post);
        setPosts(posts);
    }

    /**
     * The given list is stored as is, not copied, and imageUrls is cleared first so repeated calls
     * don't duplicate URLs.
     */
    public void setPosts(List<UgcPostInfo> posts) {
        imageUrls.clear();
        this.posts = posts;
        for (UgcPostInfo post : posts) {
            imageUrls.addAll(post.getImageUrls());
        }
    }

    /**
     * Resets to the post's first image. Example: posts with 3, 2 and 4 images and setPostIndex(2)
     * give imageOffset 5. The size bound stops an index past the end from throwing; the offset
     * then equals the total image count.
     */
    public void setPostIndex(int postIndex) {
        this.postIndex = postIndex;
        imageIndex = 0;
        imageOffset = 0;
        for (int i = 0; i < this.postIndex && i < posts.size(); i++) {
            UgcPostInfo post = posts.get(i);
            imageOffset += post.getImageUrls().size();
        }
    }

    /**
     * Only a step of exactly one changes state, and the return is true only when the step crosses
     * into another post. Example: posts with 3 and 2 images, at post 0, image 2, offset 2:
     * moveToImage(3) moves to post 1, image 0 and returns true.
     */
    public boolean moveToImage(int imageOffset) {
        //保证连续的情况下才变更索引
        if (Math.abs(this.imageOffset - imageOffset) > 1 || this.imageOffset == imageOffset)
            return false;

        boolean postChanged = false;
        boolean forward = imageOffset > this.imageOffset;

        if (forward) {
            if (imageIndex == getCurrentPost().getImageUrls().size() - 1) {
                postIndex += 1;
                imageIndex = 0;
                postChanged = true;
            } else {
                imageIndex += 1;
            }
        } else {
            if (imageIndex == 0) {
                postIndex -= 1;
                // postIndex is decremented first, so getCurrentPost here is the previous post and
                // imageIndex lands on its last image.
                imageIndex = getCurrentPost().getImageUrls().size() - 1;
                postChanged = true;
            } else {
                imageIndex -= 1;
            }
        }

        this.imageOffset = imageOffset;

        return postChanged;
    }

    public void removePost(UgcPostInfo post) {
        removePostById(post.getPostId());
    }

    /**
     * Finds the first post with that id; an id not in the list leaves all state unchanged.
     */
    public void removePostById(String postId) {
        int index = -1;
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).getPostId().equals(postId)) {
                index = i;
                break;
            }
        }
        if (index < 0)
            return;

        posts.remove(index);
        // Passing the same list back rebuilds imageUrls without the removed post's images.
        setPosts(posts);

        // Removing a post before the current one shifts the current post down by one.
        if (index < postIndex)
            postIndex -= 1;

        // Removing the current post when it was last leaves postIndex one past the end. Example:
        // three posts, current 2, remove index 2: size becomes 2 and postIndex steps back to 1.
        if (postIndex == posts.size())
            postIndex -= 1;

        // The position resets to the current post's first image, with the offset summed as in
        // setPostIndex.
        imageIndex = 0;
        imageOffset = 0;
        for (int i = 0; i < postIndex && i < posts.size(); i++) {
            UgcPostInfo post = posts.get(i);
            imageOffset += post.getImageUrls().size();
        }
    }

    /**
     * This getter and the three after it return a default ("", 0, a new UserInfo, a new empty
     * post) when postIndex is out of range instead of throwing.
     */
    public String getCurrentPostId() {
        if (postIndex < 0 || postIndex >= posts.size()) {
            return "";
        }
        return posts.get(postIndex).getPostId();
    }

    public long getCurrentUserId() {
        if (postIndex < 0 || postIndex >= posts.size()) {
            return 0;
        }
        return posts.get(postIndex).getUserId();
    }

    public UserInfo getCurrentUser() {
        if (postIndex < 0 || postIndex >= posts.size()) {
            return new UserInfo();
        }
        return posts.get(postIndex).getAuthor();
    }

    public UgcPostInfo getCurrentPost() {
        if (postIndex < 0 || postIndex >= posts.size()) {
            return new UgcPostInfo();
        }
        return posts.get(postIndex);
    }

    /**
     * Returns the live list, which setPosts clears and refills in place.
     */
    public List<String> getImageUrls() {
        return imageUrls;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public int getPostIndex() {
        return postIndex;
    }

    public int getImageOffset() {
        return imageOffset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(posts);
        dest.writeStringList(imageUrls);
        dest.writeInt(postIndex);
        dest.writeInt(imageOffset);
        dest.writeInt(imageIndex);
    }

    public static final Creator<DetailPostSource> CREATOR = new Creator<DetailPostSource>() {
        @Override
        public DetailPostSource createFromParcel(Parcel in) {
            return new DetailPostSource(in);
        }

        @Override
        public DetailPostSource[] newArray(int size) {
            return new DetailPostSource[size];
        }
    };
}
