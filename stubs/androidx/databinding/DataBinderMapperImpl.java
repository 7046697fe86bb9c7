// Stands for the app-level androidx.databinding.DataBinderMapperImpl that the data-binding build step generates: joins the app's mappers.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.calvetec.newsfeedsdk.DataBinderMapperImpl());
    }
}
