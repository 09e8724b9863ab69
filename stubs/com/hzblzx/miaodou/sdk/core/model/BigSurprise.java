// Stand-in for the Miaodou Bluetooth door SDK (a device): a surprise that an open may bring; the
// stand-in brings none.
package com.hzblzx.miaodou.sdk.core.model;

public class BigSurprise {
}
