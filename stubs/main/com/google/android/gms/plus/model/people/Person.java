package com.google.android.gms.plus.model.people;

/**
 * STAND-IN (Google+ is not served): a person's name and picture, as the Plus stand-in gives them.
 */
public class Person {

    private final String displayName;
    private final Image image;

    public Person(String displayName, String imageUrl) {
        this.displayName = displayName;
        this.image = new Image(imageUrl);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    /**
     * The Google+ profile page; the stand-in has none.
     */
    public String getUrl() {
        return null;
    }

    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
