/*
 * Holds one user's account and profile data, converts it to and from the QzUserComm protobuf
 * messages, and carries it between Android components as a Parcelable. The fromQZUserInfo and
 * fromProfiles methods build instances from server messages, toQZUserInfo sends a subset back, and
 * mergeFrom folds a fresher copy into an existing one. The Parcel constructor and writeToParcel
 * must read and write fields in the same order. Completion checks such as isFullyFilled treat -1,
 * 0, an empty string or a null date as "not set".
 */
package com.ralrotia.eggplant.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.common.utils.text.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import bellenor.QzUserComm;

public class UserInfo extends PrefsModel implements Parcelable, Cloneable {


    private static final long serialVersionUID = 3563511055742225507L;

    /**
     * Required by Parcelable; createFromParcel delegates to the protected Parcel constructor
     * below.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public String phoneNumber = "";
    public long userId = 0L;
    public String userKey = "";
    public String imSig = "";
    public int loginType = 0;
    public String openId = "";
    /**
     * 1 once a QQ or WeChat account has bound a phone number on this device.
     */
    public int phoneBound = 0;
    public String groupId;
    public long property = 0;
    /**
     * -1 means not chosen yet; isGenderSet and setBasicInfo rely on values below 0 meaning
     * "unset".
     */
    public int gender = -1;
    public Date birthDate;
    public String iconUrl = "";
    public String nickName = "";
    public String province = "";
    public String city = "";

    public int reservedA = 0;
    /**
     * Stored as 1 or 0 so it fits the int Parcel slot; fromQZUserInfo maps the protobuf booleans
     * to these values and toQZUserInfo maps them back.
     */
    public int makeMatcher = 0;
    public int makeMatcherLevel = 0;
    public int verified = 0;

    public int reservedC = 0;
    public int reservedD = 0;

    public int height = 0;
    public int weight = 0;

    public String income = "";
    public String job = "";
    /**
     * -1 means unset; mergeFrom and isFullyFilled accept 0 as a real value.
     */
    public int marriage = -1;

    public String homeProvince = "";
    public String homeCity = "";
    public String houseSituation = "";

    public String extra1 = "";
    public String extra2 = "";
    public String extra3;

    public UserInfo() {}

    /**
     * A height of 10 or less counts as unset, so a default of 0 fails this check.
     */
    public boolean hasHomeInfo() {
        return this.height > 10 &&
                !StringUtils.isEmpty(this.income) &&
                !StringUtils.isEmpty(this.homeCity);
    }

    /**
     * Requires every profile field to be set. getAge() > 10 also fails when birthDate is null,
     * because getAge then returns 0.
     */
    public boolean isFullyFilled() {
        return this.height > 10 &&
                !StringUtils.isEmpty(this.income) &&
                !StringUtils.isEmpty(this.homeCity) &&
                this.marriage >= 0 &&
                this.weight > 10 &&
                getAge() > 10 &&
                !StringUtils.isEmpty(this.job) &&
                !StringUtils.isEmpty(this.homeProvince) &&
                !StringUtils.isEmpty(this.city) &&
                !StringUtils.isEmpty(this.houseSituation);
    }

    public boolean isGenderSet() {
        // Both a non-empty nickname and a gender of 0 or more are required; a gender alone is not
        // enough.
        return !StringUtils.isEmpty(nickName) && this.gender >= 0;
    }

    /**
     * Null input is ignored. Strings are copied only when non-empty, and weight and marriage only
     * when set, so blank values never erase known data. Gender, makeMatcher, makeMatcherLevel,
     * verified and property are always copied. Session and identity fields such as userId,
     * userKey, imSig and openId are left unchanged.
     */
    public void mergeFrom(UserInfo another) {

        if (another == null) {
            return;
        }

        this.gender = another.gender;
        if (another.birthDate != null) {
            this.birthDate = another.birthDate;
        }

        if (!StringUtils.isEmpty(another.iconUrl)) {
            this.iconUrl = another.iconUrl;
        }

        if (!StringUtils.isEmpty(another.nickName)) {
            this.nickName = another.nickName;
        }

        if (!StringUtils.isEmpty(another.city)) {
            this.city = another.city;
        }

        if (!StringUtils.isEmpty(another.province)) {
            this.province = another.province;
        }

        // Height is copied even when it is 0, so the later height > 0 check cannot restore an
        // earlier value.
        this.height = another.height;
        this.makeMatcher = another.makeMatcher;
        this.makeMatcherLevel = another.makeMatcherLevel;
        this.verified = another.verified;

        if (!StringUtils.isEmpty(another.extra1)) {
            this.extra1 = another.extra1;
        }

        if (!StringUtils.isEmpty(another.extra2)) {
            this.extra2 = another.extra2;
        }

        if (another.height > 0) {
            this.height = another.height;
        }

        if (another.weight > 0) {
            this.weight = another.weight;
        }

        if (!StringUtils.isEmpty(another.income)) {
            this.income = another.income;
        }

        if (!StringUtils.isEmpty(another.job)) {
            this.job= another.job;
        }

        if (another.marriage >= 0) {
            this.marriage = another.marriage;
        }

        if (!StringUtils.isEmpty(another.homeCity)) {
            this.homeCity= another.homeCity;
        }

        if (!StringUtils.isEmpty(another.homeProvince)) {
            this.homeProvince= another.homeProvince;
        }

        if (!StringUtils.isEmpty(another.houseSituation)) {
            this.houseSituation= another.houseSituation;
        }

        this.property = another.property;

    }

    /**
     * A UID of 0 returns a blank instance with userId 0, not null. A birth date that fails to
     * parse leaves birthDate null.
     */
    public static UserInfo fromQZUserInfo(QzUserComm.QZUserInfo qzUserInfo) {

        if (qzUserInfo.getUID() == 0){
            return new UserInfo();
        }

        UserInfo userInfo = new UserInfo();
        userInfo.userId = qzUserInfo.getUID();
        userInfo.gender = (int) qzUserInfo.getGender();
        if (!StringUtils.isEmpty(qzUserInfo.getBirthDate())) {
            try {
                // A new SimpleDateFormat is created on each call, which avoids sharing one across
                // threads.
                userInfo.birthDate = new SimpleDateFormat("yyyy-MM-dd").parse(qzUserInfo.getBirthDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        userInfo.iconUrl = qzUserInfo.getIconUrl();
        userInfo.nickName = qzUserInfo.getNickName();
        userInfo.city = qzUserInfo.getCity();
        userInfo.province = qzUserInfo.getProvince();
        userInfo.makeMatcher = qzUserInfo.getMakeMatcher() ? 1 : 0;
        userInfo.makeMatcherLevel = qzUserInfo.getMakeMatcherLevel();
        userInfo.verified = qzUserInfo.getVerified() ? 1 : 0;
        userInfo.property = qzUserInfo.getProperty();
        return userInfo;
    }

    /**
     * When detail info is given, every detail field is overwritten as received, including empty
     * strings.
     */
    public static UserInfo fromProfiles(QzUserComm.QZUserInfo qzUserInfo, QzUserComm.PersonDetailInfo personDetailInfo) {

        UserInfo userInfo = fromQZUserInfo(qzUserInfo);
        if (userInfo == null) {
            return null;
        }

        if (personDetailInfo != null) {
            userInfo.height = personDetailInfo.getHeight();
            userInfo.weight = personDetailInfo.getWeight();
            userInfo.income = personDetailInfo.getIncome();
            userInfo.job = personDetailInfo.getJob();
            userInfo.marriage = personDetailInfo.getMarriage();
            userInfo.homeCity = personDetailInfo.getHomeCity();
            userInfo.homeProvince = personDetailInfo.getHomeProvince();
            userInfo.houseSituation = personDetailInfo.getHouseSituation();

        }

        return userInfo;

    }

    /**
     * Only the basic card fields are sent. When birthDate is null, the birth date field is left
     * unset on the builder. Null city or province become empty strings.
     */
    public QzUserComm.QZUserInfo toQZUserInfo() {
        QzUserComm.QZUserInfo.Builder builder = QzUserComm.QZUserInfo.newBuilder();

        builder.setUID(this.userId);
        builder.setGender(this.gender);
        if (this.birthDate != null) {
            builder.setBirthDate(new SimpleDateFormat("yyyy-MM-dd").format(this.birthDate));
        }
        builder.setIconUrl(this.iconUrl);
        builder.setNickName(this.nickName);
        builder.setCity(this.city != null ? city : "");
        builder.setProvince(this.province != null ? province : "");
        builder.setHeight(this.height);
        builder.setVerified(this.verified == 1);
        builder.setMakeMatcher(this.makeMatcher == 1);
        builder.setMakeMatcherLevel(this.makeMatcherLevel);

        return builder.build();
    }

    /**
     * Must read exactly the sequence that writeToParcel writes; moving, adding or removing a field
     * in only one of the two methods shifts every later value.
     */
    protected UserInfo(Parcel in) {
        phoneNumber = in.readString();
        userId = in.readLong();
        userKey = in.readString();
        imSig = in.readString();
        property = in.readLong();
        height = in.readInt();
        weight = in.readInt();
        province = in.readString();
        this.city = in.readString();
        reservedA = in.readInt();
        makeMatcher = in.readInt();
        makeMatcherLevel = in.readInt();
        verified = in.readInt();
        gender = in.readInt();
        // A time of 0 is the marker for "no birth date", so a date exactly at the epoch would come
        // back as null.
        long timeInMillis = in.readLong();
        if (timeInMillis != 0) {
            birthDate = new Date(timeInMillis);
        }
        iconUrl = in.readString();
        reservedC = in.readInt();
        reservedD = in.readInt();
        nickName = in.readString();
        income = in.readString();
        job = in.readString();
        marriage = in.readInt();
        homeProvince = in.readString();
        homeCity = in.readString();
        houseSituation = in.readString();
        extra1 = in.readString();
        extra2 = in.readString();
        extra3 = in.readString();
        loginType = in.readInt();
        openId = in.readString();
        phoneBound = in.readInt();
        groupId = in.readString();
        recommendStyle = in.readInt();
        signature = in.readString();
        captainFlag = in.readInt();
        vip = in.readInt() != 0;
        medalType = in.readInt();
        fullName = in.readString();
        identificationNum = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeLong(userId);
        dest.writeString(userKey);
        dest.writeString(imSig);
        dest.writeLong(property);
        dest.writeInt(height);
        dest.writeInt(weight);
        dest.writeString(province);
        dest.writeString(this.city);
        dest.writeInt(reservedA);
        dest.writeInt(makeMatcher);
        dest.writeInt(makeMatcherLevel);
        dest.writeInt(verified);
        dest.writeInt(gender);
        if (this.birthDate != null) {
            dest.writeLong(birthDate.getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeString(iconUrl);
        dest.writeInt(reservedC);
        dest.writeInt(reservedD);
        dest.writeString(nickName);
        dest.writeString(income);
        dest.writeString(job);
        dest.writeInt(marriage);
        dest.writeString(homeProvince);
        dest.writeString(homeCity);
        dest.writeString(houseSituation);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extra3);
        dest.writeInt(loginType);
        dest.writeString(openId);
        dest.writeInt(phoneBound);
        dest.writeString(groupId);
        dest.writeInt(recommendStyle);
        dest.writeString(signature);
        dest.writeInt(captainFlag);
        dest.writeInt(vip ? 1 : 0);
        dest.writeInt(medalType);
        dest.writeString(fullName);
        dest.writeString(identificationNum);
    }

    /**
     * Only calendar years are compared, so the month and day are ignored. Someone born late in
     * year Y is reported as 30 throughout year Y+30, even before the birthday. Future dates give
     * 0.
     */
    public int getAge() {
        int age = 0;

        if (birthDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthDate);
            int year = calendar.get(Calendar.YEAR);

            calendar.setTime(new Date());
            age = calendar.get(Calendar.YEAR) - year;
        }

        return age > 0 ? age : 0;
    }

    /**
     * Stores January 1 of (current year − value). For value 25, the birth year is the current year
     * minus 25, and getAge then returns exactly 25. Values of 0 or below leave birthDate
     * unchanged.
     */
    public void setAge(int value) {

        if (value>0) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            int lBirthYear = c.get(Calendar.YEAR) - value;

            try {
                birthDate = new SimpleDateFormat("yyyy-MM-dd").parse(String.format("%d-01-01", lBirthYear));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    public boolean isSystemUser() {
        return userId == 10000;
    }

    /**
     * Unlike setAge, this keeps today's month and day and subtracts age years, so getAge returns
     * age. Province and city are assigned even when null or empty.
     */
    public void setBasicInfo(int gender, int age, String province, String city) {

        if (age > 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.YEAR, -age);
            this.birthDate = c.getTime();
        }

        if (gender >= 0) {
            this.gender = gender;
        }

        this.province = province;
        this.city = city;
    }

    /**
     * Without a URL, the default resource avatar is used. A URL that already has a query string is
     * used as is. Otherwise a 300x300 thumbnail directive is appended, for example "…/a.jpg"
     * becomes "…/a.jpg?imageMogr2/thumbnail/!300x300r".
     */
    public Uri getAvatarUri() {
        if (StringUtils.isEmpty(iconUrl)) {
            return getDefaultAvatarUri();
        }

        if (iconUrl.contains("?")) {
            return Uri.parse(iconUrl);
        }

        String url = iconUrl + "?imageMogr2/thumbnail/!300x300r";

        return Uri.parse(url);
    }

    public Uri getDefaultAvatarUri() {
        // An android.resource URI pointing at a numeric resource id inside this app's package.
        Uri avatarUri = Uri.parse("android.resource://com.ralrotia.eggplant/2131230821");

        return avatarUri;
    }

    /**
     * Profile data of the Me tab and recommendations that the server may send beside the card:
     * the list style (1 = normal, other = lite), the signature, the captain flag, VIP, and the
     * real name and ID number once verified.
     */
    public int recommendStyle = 0;
    public String signature;
    public int captainFlag = 0;
    public boolean vip;
    public int medalType; // 1 = wears a medal (the room card shows none for now)
    public String fullName = "";
    public String identificationNum = "";

    public boolean isVip() {
        return vip;
    }

    public boolean isMatchMaker() {
        return this.makeMatcher > 0;
    }

    /**
     * A matchmaker may open rooms once she has a level; level 0 has no room quota.
     */
    public boolean canCreateRoom() {
        return this.makeMatcherLevel > 0;
    }

    /**
     * Checks the "nfc" query parameter of iconUrl. An empty URL gives false. A URL with no "nfc"
     * parameter, or one with any value other than "1", gives true. "…?nfc=1" gives false.
     */
    public boolean isNfcAllowed() {
        boolean isNfc = false;

        if (StringUtils.isEmpty(iconUrl)) {
            return false;
        }

        Uri uri = Uri.parse(iconUrl);
        String nfcValue = uri.getQueryParameter("nfc");
        if (nfcValue == null || !nfcValue.equals("1")) {
            isNfc = true;
        }

        return isNfc;
    }

    /**
     * If super.clone throws CloneNotSupportedException, the trace is printed and null is returned,
     * so callers must cast the result and handle null.
     */
    @Override
    public Object clone() {

        Object obj = null;

        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return obj;

    }


    @NonNull
    @Override
    public String toString() {
        // Used for logging. It includes userKey, phoneNumber and imSig alongside the ids and
        // flags.
        return "userId:" + userId + "|userKey:" + userKey + "|phoneNumber:" + phoneNumber + "|nickName:" + nickName + "|userKey:" + userKey + "|imSig:" + imSig + "|makeMatcher:" + makeMatcher + "|gender:" + gender + "|verified:" + verified;
    }
}
