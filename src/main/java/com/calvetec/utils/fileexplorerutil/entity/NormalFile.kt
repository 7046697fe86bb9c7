package com.calvetec.utils.fileexplorerutil.entity

class NormalFile : BaseFile()
