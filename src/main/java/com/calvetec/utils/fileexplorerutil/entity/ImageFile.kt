package com.calvetec.utils.fileexplorerutil.entity

class ImageFile : BaseFile()
