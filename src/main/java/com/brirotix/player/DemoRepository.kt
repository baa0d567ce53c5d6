package com.brirotix.player
