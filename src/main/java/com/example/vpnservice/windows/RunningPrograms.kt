package com.example.vpnservice.windows

/** Currently running programs. */
internal fun runningPrograms(): List<WindowsProgram> = WindowsPrograms.running()
