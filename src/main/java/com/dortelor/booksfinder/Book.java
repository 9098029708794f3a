/*
 * Holds one search result as seven strings that the constructor sets once and the getters return
 * unchanged, with no setters. MainActivity passes author, publisher, date and page values already
 * prefixed with display labels. When a volume has no cover link, it passes the image value
 * "placeholder".
 */
package com.dortelor.booksfinder;

public class Book {

    private  String mTitle;
    private  String mAuthor;
    private  String mPublisher;
    private  String mPublishedDate;
    private  String mNumberOfPages;
    private  String mUrl;
    private String mImage;

    public Book(String title, String author, String publisher, String publishedDate, String numberOfPages, String givenUrl, String imageLink) {
        mTitle = title;
        mAuthor = author;
        mPublisher = publisher;
        mPublishedDate = publishedDate;
        mNumberOfPages = numberOfPages;
        mUrl = givenUrl;
        mImage = imageLink;

    }


    public String getmTitle() {
        return mTitle;
    }

    public String getmAuthor() {
        return mAuthor;
    }

    public String getmPublisher() {
        return mPublisher;
    }

    public String getmPublishedDate() {
        return mPublishedDate;
    }

    public String getmNumberOfPages() {
        return mNumberOfPages;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getmImage() {
        return mImage;
    }

}
