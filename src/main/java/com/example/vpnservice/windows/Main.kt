package com.example.vpnservice.windows

/**
 * It is private and has no members, so it is visible only within this file.
 */
private object Main
