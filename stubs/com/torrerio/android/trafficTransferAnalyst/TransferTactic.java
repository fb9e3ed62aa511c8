// Small working replacement for the map SDK's TransferTactic (the SDK is not served here): the
// ways a transfer query can rank its solutions; the name travels as the transferTactic parameter.
package com.torrerio.android.trafficTransferAnalyst;

public enum TransferTactic {
	LESS_TIME, LESS_TRANSFER, LESS_WALK, MIN_DISTANCE
}
