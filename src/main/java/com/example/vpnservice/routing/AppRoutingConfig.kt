package com.example.vpnservice.routing

/** Выбранные программы (пути .exe): их трафик идёт напрямую, мимо VPN. */
data class AppRoutingConfig(val packageNames: List<String> = emptyList())
