// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        XSMALL(16), SMALL(24), MEDIUM(32), LARGE(48);

        private final int pixels;

        Size(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }
}
