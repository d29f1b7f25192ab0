/*
 * The two deployment modes that DeploymentSettings can name: standalone or proxy.
 */
package me.dalvovex.corechatx.common.config;

public enum DeploymentMode {
    STANDALONE,
    PROXY;
}
