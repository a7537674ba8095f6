package com.talvifen.library.ui.badgeview;

import android.view.View;

/**
 * 角标
 */
public interface Badge {

    /** 把角标挂到 target 上（右上角） */
    Badge bindTarget(View target);

    /** 离右上角的偏移，isDpValue 为 true 时按 dp 算 */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    /** 0 隐藏，大于 99 显示 "99+" */
    Badge setBadgeNumber(int badgeNum);
}
