/*
 * Empty marker event; MineFragment's subscriber reloads user info on receipt.
 */
package com.sellelix.aijian.ui.mine.event

class UserInfoChangeEvent {
}
