package com.gardario;

public class InfaMUDBHelper {

    /**
     * One account: what the user typed, and what the login service answered (accountType "xc" with
     * the server's base url, or "m3u" with the playlist and EPG URLs).
     */
    public static class UserModel {
        String accountName, username, password;
        String accountType, url, m3uUrl, m3uEpgUrl;

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
