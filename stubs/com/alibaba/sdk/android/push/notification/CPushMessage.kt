// Stand-in for the Alibaba Cloud push SDK's CPushMessage, a pass-through message; this project reads none of
// its members.
package com.alibaba.sdk.android.push.notification

open class CPushMessage
