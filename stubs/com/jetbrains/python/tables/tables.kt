// Stand-in for the Python plug-in: only what this project calls.
package com.jetbrains.python.tables

/**
 * Has no constants in this stub, unlike the Python plug-in's enum.
 */
enum class TableCommandType

class TableCommandParameters
