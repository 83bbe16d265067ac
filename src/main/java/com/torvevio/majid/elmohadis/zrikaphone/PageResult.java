package com.torvevio.majid.elmohadis.zrikaphone;

public class PageResult
{
}
