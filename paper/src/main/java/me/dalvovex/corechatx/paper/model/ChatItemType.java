/*
 * Six constants, ITEM through ENDERCHEST, with no fields or methods of their own.
 */
package me.dalvovex.corechatx.paper.model;

public enum ChatItemType {
    ITEM,
    SHULKER,
    ARMOR,
    HOTBAR,
    INVENTORY,
    ENDERCHEST
}
