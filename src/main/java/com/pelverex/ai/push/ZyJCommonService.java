/*
 * Empty subclass that inherits all behaviour from JPush's JCommonService.
 */
package com.pelverex.ai.push;

import cn.jpush.android.service.JCommonService;

public class ZyJCommonService extends JCommonService {
}
