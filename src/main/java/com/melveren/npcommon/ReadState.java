package com.melveren.npcommon;

/** internal state for moreData-like reading */
enum ReadState {
    /**
     * Same order as the fields on the wire; moreData falls through them in turn.
     */
    READ_HEADER1,
    READ_HEADER2,
    READ_CHECKSUM,
    READ_DATASIZE,
    READ_COUNTER,
    READ_DATA_INIT,
    READ_DATA,
    DISPATCH_PACKET,
    FINISHED
}
