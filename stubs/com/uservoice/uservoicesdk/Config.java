/*
 * Stand-in for the UserVoice Android SDK's Config (com.uservoice.uservoicesdk.Config), which no
 * registry serves: the site, forum and which parts of the portal to show.
 */
package com.uservoice.uservoicesdk;

public class Config {

    private final String site;
    private int forumId;
    private boolean showForum = true;
    private boolean showContactUs = true;
    private boolean showPostIdea = true;
    private boolean showKnowledgeBase = true;

    public Config(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }

    public int getForumId() {
        return forumId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setShowForum(boolean showForum) {
        this.showForum = showForum;
    }

    /**
     * This stub has no shouldShowContactUs or shouldShowPostIdea getters, so the contact and
     * post-idea flags are stored but never read back.
     */
    public void setShowContactUs(boolean showContactUs) {
        this.showContactUs = showContactUs;
    }

    public void setShowPostIdea(boolean showPostIdea) {
        this.showPostIdea = showPostIdea;
    }

    public void setShowKnowledgeBase(boolean showKnowledgeBase) {
        this.showKnowledgeBase = showKnowledgeBase;
    }

    public boolean shouldShowForum() {
        return showForum;
    }

    public boolean shouldShowKnowledgeBase() {
        return showKnowledgeBase;
    }
}
