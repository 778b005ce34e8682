package com.ralrotia.eggplant.promotion;

/**
 * One promotion as FreePropsDialog shows it: texts, artwork, whether the close button is hidden,
 * whether confirming flies the artwork out, and what the help link hands back to the caller.
 */
public class PayCallbackRegistry {
    public String promotionId;
    public String title;
    public String subTitle;
    public String helpText;
    public String imageUrl;
    public String pagUrl;
    public boolean closeHidden;
    public boolean closeAnimation;
    public PayCallback helpCallback;

    /**
     * What the help link of a promotion leads to; the dialog hands it to its caller unchanged.
     */
    public interface PayCallback {
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getHelpText() {
        return helpText;
    }

    public boolean isCloseHidden() {
        return closeHidden;
    }

    public boolean needCloseAnimation() {
        return closeAnimation;
    }
}
