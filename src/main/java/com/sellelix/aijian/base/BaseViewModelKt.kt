package com.sellelix.aijian.base
