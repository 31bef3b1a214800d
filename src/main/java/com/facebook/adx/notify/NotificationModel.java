package com.facebook.adx.notify;

/** What a notification shows and where its tap leads. */
public class NotificationModel {
    private Integer id;
    private String channel;
    private String title;
    private String description;
    private String longDescription;
    private String link;
    private String className;
    private String packageName;
    private Boolean outSideApp = false;
    private String meta;
    private String iconLink;
    private String bigPicture;
    private Integer priority;
    private Boolean vibirate;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Boolean getOutSideApp() {
        return outSideApp;
    }

    public void setOutSideApp(Boolean outSideApp) {
        this.outSideApp = outSideApp;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getBigPicture() {
        return bigPicture;
    }

    public void setBigPicture(String bigPicture) {
        this.bigPicture = bigPicture;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Boolean getVibirate() {
        return vibirate;
    }

    public void setVibirate(Boolean vibirate) {
        this.vibirate = vibirate;
    }
}
