package com.solvitra.pik.obj;

/**
 * The Pik API's answer to getAuctionPrize.
 */
public class AuctionPrize {

    private String price;
}
