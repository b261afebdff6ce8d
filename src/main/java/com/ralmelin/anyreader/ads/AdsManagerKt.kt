package com.ralmelin.anyreader.ads
