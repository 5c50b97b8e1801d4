package com.example.vpnservice.windows

/** Calls [onToggle] with the program's executable path. */
internal class ProgramToggle(
    private val onToggle: (String) -> Unit,
    private val program: WindowsProgram,
) : () -> Unit {
    /**
     * The path, not the program, identifies what to toggle.
     */
    override fun invoke() = onToggle(program.path)
}
