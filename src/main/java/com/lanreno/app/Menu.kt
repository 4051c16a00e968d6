/*
 * Four menu entries; declaration order fixes the ordinals, from GALLERY at 0 to REQUEST at 3.
 */
package com.lanreno.app

enum class Menu(){
    GALLERY,
    CAMERA,
    CONTACTS,
    REQUEST,
}
