/*
 * Stand-in for the Parse sign-in backend, which is not on these machines: users live in this
 * process (see ParseUser). It keeps the configuration it is given.
 */
package com.parse;

import android.content.Context;

public class Parse {
    public static Configuration configuration;

    public static void initialize(Configuration config) {
        configuration = config;
    }

    public static class Configuration {
        public final String applicationId;
        public final String clientKey;
        public final String server;

        private Configuration(Builder builder) {
            applicationId = builder.applicationId;
            clientKey = builder.clientKey;
            server = builder.server;
        }

        public static class Builder {
            private String applicationId;
            private String clientKey;
            private String server;

            public Builder(Context context) {
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            /**
             * The local datastore is not enabled here, unlike Parse.
             */
            public Builder enableLocalDataStore() {
                return this;
            }

            public Builder clientKey(String clientKey) {
                this.clientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
