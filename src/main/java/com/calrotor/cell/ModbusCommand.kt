/*
 * Enumerates command identifiers. Each constant's ordinal follows declaration order, so inserting
 * an entry renumbers those after it.
 */
package com.calrotor.cell

enum class ModbusCommand {
    GPS,
    GPS_AUTO,
    VERSION,
    SN,
    NET_ID,
    PASS_INDEX,
    FREQUENCY_INDEX,
    DATA_LENGTH,
    DATA_LENGTH_AUTO,
    DATA_VALUE,

    SET_MESSAGE,
    SET_MESSAGE_SIZE,
    SET_FUN_CODE,
    LOAD_MESSAGE_FROM_BUF,
    LOAD_MESSAGE_SIZE,
    LOAD_MESSAGE,
}
