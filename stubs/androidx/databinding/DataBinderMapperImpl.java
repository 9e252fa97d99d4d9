// Stand-in for the class the Android data-binding compiler generates in the app
// (androidx.databinding.DataBinderMapperImpl): the app-wide mapper that DataBindingUtil asks. It
// merges the app module's own mapper, which brings its dependencies along.
package androidx.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper("jp.co.welrirel.hms.smartlink.DataBinderMapperImpl");
    }
}
