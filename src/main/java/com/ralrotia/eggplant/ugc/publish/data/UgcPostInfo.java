/*
 * Holds one post for display and for passing between Android components, built from a
 * QzPostFullInfo message or from a Parcel. The message constructor turns the author into a
 * UserInfo first, copies its nickname and user id into their own fields, and flattens the image
 * list into URL strings. Helpers derive thumbnail URLs, creation-time text and a map of reporting
 * parameters that combine the post's author with the user held by UserManager. Equality and
 * hashing use only postId.
 */
package com.ralrotia.eggplant.ugc.publish.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.ralrotia.commonutils.TimeFormatUtils;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bellenor.FcgiQzPost;

public class UgcPostInfo implements Parcelable {
    private String authorName;
    private long userId;
    private String content;
    private UserInfo author;
    /**
     * Starts empty so a default-constructed post still has a non-null list, which DetailPostSource
     * relies on when it counts images.
     */
    private List<String> imageUrls = new ArrayList<>();
    private String postId;
    /**
     * Defaults to 1 and is set only by the Parcel constructor; the message constructor leaves it,
     * and it goes into the report parameters.
     */
    private int postType = 1;
    private int imageCount;
    private int status;
    private long createTime;
    private long likeCount;
    private long commentCount;

    public UgcPostInfo() {

    }

    /**
     * Field order must match writeToParcel exactly, with postType read last.
     */
    protected UgcPostInfo(Parcel in) {
        imageCount = in.readInt();
        status = in.readInt();
        userId = in.readLong();
        createTime = in.readLong();
        likeCount = in.readLong();
        commentCount = in.readLong();
        postId = in.readString();
        authorName = in.readString();
        content = in.readString();
        author = in.readParcelable(UserInfo.class.getClassLoader());
        imageUrls = in.createStringArrayList();
        postType = in.readInt();
    }

    public UgcPostInfo(FcgiQzPost.QzPostFullInfo post) {
        // A null post leaves every field at its default, with imageUrls empty and author null.
        if (post == null)
            return;

        // Runs first because authorName and userId are copied from the UserInfo it returns.
        author = buildAuthor(post.getAuthor());

        authorName = author.nickName;
        userId = author.userId;

        createTime = post.getCreateTime();
        content = post.getText();
        imageUrls = buildImageUrls(post);
        // Taken from the message's image count rather than from imageUrls.size(), so the two are
        // separate values.
        imageCount = post.getImageListCount();

        postId = post.getID();
        status = post.getStatus();
        likeCount = post.getLikeCnt();
        commentCount = post.getCommentCnt();
    }

    @NonNull
    public static List<UgcPostInfo> fromFullInfoList(List<FcgiQzPost.QzPostFullInfo> posts) {
        if (posts == null)
            return new ArrayList<>();

        List<UgcPostInfo> result = new ArrayList<>();

        for (FcgiQzPost.QzPostFullInfo post : posts) {
            result.add(new UgcPostInfo(post));
        }

        return result;
    }

    public String getAuthorName() {
        return authorName;
    }

    public long getUserId() {
        return userId;
    }

    public String getContent() {
        return content;
    }

    public UserInfo getAuthor() {
        return author;
    }

    @NonNull
    public static UserInfo buildAuthor(FcgiQzPost.QzFeedUserInfo user) {
        UserInfo author = new UserInfo();

        author.nickName = user.getNickName();
        author.userId = user.getUserID();
        author.iconUrl = user.getIconUrl();
        if (!Strings.isNullOrEmpty(user.getBirthDate()))
            try {
                author.birthDate = new SimpleDateFormat("yyyy-MM-dd").parse(user.getBirthDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        author.province = user.getProvince();
        author.city = user.getCity();
        author.gender = (int) user.getGender();

        return author;
    }

    public String getCreateTimeText() {
        // Treat very small timestamps as unset
        if (createTime < 100000)
            return "";

        // Values of 100000 and above are passed to TimeFormatUtils as epoch milliseconds.
        return TimeFormatUtils.format(new Date(createTime));
    }

    public long getCreateTime() {
        return createTime;
    }

    @NonNull
    public List<String> getImageUrls() {
        return imageUrls;
    }

    @NonNull
    public List<String> getThumbnailUrls() {
        // Each URL gets the same fixed suffix that getFirstThumbnailUrl adds, so the two must
        // change together.
        List<String> result = new ArrayList<>();

        for (String url : imageUrls) {
            result.add(url + "?imageMogr2/thumbnail/!300x300r");
        }

        return result;
    }

    @NonNull
    private List<String> buildImageUrls(FcgiQzPost.QzPostFullInfo post) {
        // A null image list gives an empty list, which keeps getImageUrls non-null.
        if (post.getImageListList() == null)
            return new ArrayList<>();

        List<String> urls = new ArrayList<>();

        for (FcgiQzPost.QzPostImageInfo image : post.getImageListList()) {
            urls.add(image.getUrl());
        }

        return urls;
    }

    /**
     * Returns "" when there are no images; otherwise the first URL with the thumbnail suffix.
     */
    public String getFirstThumbnailUrl() {
        if (imageUrls == null || imageUrls.isEmpty())
            return "";
        else
            return imageUrls.get(0) + "?imageMogr2/thumbnail/!300x300r";
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getPostId() {
        return postId;
    }

    public int getStatus() {
        return status;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public long getCommentCount() {
        return commentCount;
    }

    /**
     * userInfo must not be null, because its nickname and id are read right away to keep
     * authorName and userId in step with author.
     */
    public void setAuthor(UserInfo userInfo) {
        author = userInfo;
        authorName = author.nickName;
        userId = author.userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageCount);
        dest.writeInt(status);
        dest.writeLong(userId);
        dest.writeLong(createTime);
        dest.writeLong(likeCount);
        dest.writeLong(commentCount);
        dest.writeString(postId);
        dest.writeString(authorName);
        dest.writeString(content);
        dest.writeParcelable(author, flags);
        dest.writeStringList(imageUrls);
        dest.writeInt(postType);
    }

    public static final Creator<UgcPostInfo> CREATOR = new Creator<UgcPostInfo>() {
        @Override
        public UgcPostInfo createFromParcel(Parcel in) {
            return new UgcPostInfo(in);
        }

        @Override
        public UgcPostInfo[] newArray(int size) {
            return new UgcPostInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UgcPostInfo that = (UgcPostInfo) o;
        return postId != null ? postId.equals(that.postId) : that.postId == null;
    }

    @Override
    public int hashCode() {
        return postId != null ? postId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "author: " + authorName + "\tcontent: " + content;
    }

    /**
     * Returns an empty map when author is null, as on a default-constructed post. Otherwise it
     * mixes the post's author (gender, owner_id) with the current user read from UserManager
     * (userid, user_role).
     */
    public Map<String, String> getReportParams() {
        Map<String, String> params = new HashMap<>();

        if (author == null)
            return params;
        UserInfo user = UserManager.getInstance().userInfo;

        params.put("gender", String.valueOf(author.gender));
        // Example: a current user who is not a matchmaker and has gender 1 gives "women"; any
        // other gender gives "men"; a matchmaker gives "host" whatever the gender.
        params.put("user_role", user.isMatchMaker() ? "host" : user.gender == 1 ? "women" : "men");

        params.put("userid", String.valueOf(user.userId));
        params.put("owner_id", String.valueOf(author.userId));
        params.put("post_id", postId);
        params.put("post_type", String.valueOf(postType));

        return params;
    }
}
