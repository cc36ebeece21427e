package com.teltania.pachinko

import android.app.admin.DeviceAdminReceiver

/** 设备管理员组件：Device Owner 身份与 Kiosk（LockTask）白名单所用的 admin component */
class TomsReceiver : DeviceAdminReceiver()
